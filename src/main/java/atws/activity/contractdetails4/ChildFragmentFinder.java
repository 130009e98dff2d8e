package atws.activity.contractdetails4;

/**
 * A contract details section fragment whose own child fragments are contract details fragments
 * too, so collectDetailsFragments finds them through it.
 */
public interface ChildFragmentFinder extends ContractDetails4Fragment {
}
