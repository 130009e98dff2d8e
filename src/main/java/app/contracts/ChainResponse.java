package app.contracts;

import java.util.ArrayList;
import java.util.List;

import app.tagging.FieldTags;

import messages.BaseRequest;
import messages.FieldDataFactory;
import messages.FixMessage;

public class ChainResponse extends BaseRequest {
  public final ArrayList groups;

  public ChainResponse() {
    this(null);
  }

  /**
   * The argument is ignored.
   */
  public ChainResponse(Integer dummy) {
    super("");
    groups = new ArrayList();
  }

  /**
   * Process set of tags into list of contract sections.
   * Each section is a list of tags.
   */
  public static ChainResponse fromResponse(FixMessage reply) {
    ChainResponse response = new ChainResponse();
    List sectionTags = FieldDataFactory.splitSections(new int[]{
        FieldTags.RAW_KEY.getTag(),
        FieldTags.COMPANY_NAME.getTag()},
        reply.getTags(), false);

    OptionChain current = null;
    for (int i = 0, size = sectionTags.size(); i < size; ++i) {
      List section = (List) sectionTags.get(i);
      if (ContractTagsBase.containsMarker(section)) {
        ContractGroup group = ContractGroup.fromTags(section);
        response.groups.add(group);
      } else {
        OptionChain chain = OptionChain.fromTagsOnly(section);
        if (current == null) {
          current = chain;
        } else {
          current.mergeFrom(chain);
        }
        // sections without contracts are merged into the following one
        if (!current.getContracts().isEmpty()) {
          response.groups.add(current);
          current = null;
        }
      }
    }

    // The ORDER value from the reply is copied into the response.
    response.addField(FieldTags.ORDER.withValue(reply.getValue(FieldTags.ORDER.getTag())));
    String redirect = reply.getValue(FieldTags.REDIRECT_TARGET.getTag());
    if (redirect != null) {
      response.addField(FieldTags.REDIRECT_TARGET.withValue(redirect));
    }

    return response;
  }

  public ArrayList getGroups() {
    return groups;
  }

  /** Where the search goes on to with the chosen contract (REDIRECT_TARGET); null: back to the caller. */
  public String getRedirectTarget() {
    return FieldTags.REDIRECT_TARGET.get(this);
  }
}
