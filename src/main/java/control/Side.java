package control;

import static strings.AppStrings.*;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import strings.AppStrings;
import text.StringUtils;
import utils.Logger2;

public class Side {
	/**
	 * Must stay declared before the constants: the constructor appends to it, and static fields
	 * initialise in order.
	 */
	public static final List values = new ArrayList();
	/**
	 * Placeholder for unknown codes. Its rank of Integer.MAX_VALUE sorts it after every real side.
	 */
	public static final Side none = new Side('?', "",Integer.MAX_VALUE);
	public static final Side buy = new Side('B', AppStrings.get(SIDE_B_NAME),AppStrings.get(SIDE_B_SHORT),AppStrings.get(SIDE_B_LONG),1);
	public static final Side sell = new Side('S', AppStrings.get(SIDE_S_NAME),AppStrings.get(SIDE_S_SHORT),AppStrings.get(SIDE_S_LONG),2);
	public static final Side BUY = buy;
	public static final Side SELL = sell;
	public static final Side codeE = new Side('E', AppStrings.get(SIDE_E_NAME),AppStrings.get(SIDE_E_SHORT),AppStrings.get(SIDE_E_NAME),3);
	public static final Side codeL = new Side('L', AppStrings.get(SIDE_L_NAME),4);
	public static final Side codeA = new Side('A', AppStrings.get(SIDE_A_NAME),AppStrings.get(SIDE_A_NAME),AppStrings.get(SIDE_A_NAME),5);
	public static final Side codeX = new Side('X', AppStrings.get(SIDE_X_NAME),AppStrings.get(SIDE_X_NAME),AppStrings.get(SIDE_X_NAME),6);
	public static final Side codeU = new Side('U', AppStrings.get(SIDE_U_NAME),7);
	public static final Side codeI = new Side('I', AppStrings.get(SIDE_I_NAME),8);
	public static final Side codeD  = new Side('D', AppStrings.get(SIDE_D_NAME),9);
	public static final Side codeR = new Side('R', AppStrings.get(SIDE_R_NAME),10);
	public static final Side codeV = new Side('V', AppStrings.get(SIDE_V_NAME),11);
	public static final Side codeC = new Side('C', AppStrings.get(SIDE_C_NAME),12);
	public static final Side codeT = new Side('T', AppStrings.get(SIDE_T_NAME),13);
	public static final Side codeF = new Side('F',AppStrings.get(SIDE_F_NAME),AppStrings.get(SIDE_F_SHORT),AppStrings.get(SIDE_F_NAME),14);
	/** An order that buys and sells at once (code 'P'): it shows as a buy, its second side is DUAL_SECOND_SIDE. */
	public static final Side DUAL = new Side('P', AppStrings.get(SIDE_B_NAME),AppStrings.get(SIDE_B_SHORT),AppStrings.get(SIDE_B_LONG),15);
	public static final Side DUAL_SECOND_SIDE = sell;
	/** A short sale goes out as a sell: the protocol has no code of its own for it. */
	public static final Side SELL_SHORT = sell;
	/** The side of an order that names none. */
	public static final Side DEFAULT = none;
	
	public final char code;
	public final String name;
	public final String shortName;
	public final String longName;
	public final int rank;

	public Side(char code, String name, int rank) {
		this(code, name, name, name, rank);
	}

	public Side(char code, String name, String shortName, String longName, int rank) {
		this.code = code;
		this.name = name;
		this.shortName = shortName;
		this.longName = longName;
		// Every Side ever constructed is added, including none and any created outside this class.
		values.add(this);
		this.rank = rank;
	}

	/** The side of a code given as text (its first character); none for null or empty text. */
	public static Side fromString(String code) {
		return StringUtils.isEmpty(code) ? none : fromCode(code.charAt(0));
	}

	/** The side of a code; none for null. */
	public static Side fromCharacter(Character code) {
		return code == null ? none : fromCode(code.charValue());
	}

	/** The side of a code (as fromCode). */
	public static Side fromChar(char code) {
		return fromCode(code);
	}

	public static boolean isValid(Side side){
		return (side != null && side != none);
	}
	
	/**
	 * Unknown codes, '?' included, map to none rather than null.
	 */
	public static Side fromCode(char code) {
		switch (code) {
		case 'B':
			return buy;
		case 'S':
			return sell;
		case 'E':
			return codeE;
		case 'L':
			return codeL;
		case 'A':
			return codeA;
		case 'X':
			return codeX;
		case 'U':
			return codeU;
		case 'I':
			return codeI;
		case 'D':
			return codeD;
		case 'R':
			return codeR;
		case 'V':
			return codeV;
		case 'C':
			return codeC;
		case 'T':
			return codeT;
		case 'F':
			return codeF;
		case 'P':
			return DUAL;
		default:
			break;
		}
		return none;
	}

	/**
	 * Looks a side up by its display name, falling back to its first character as a code.
	 */
	public static Side fromName(String name){
		if ( StringUtils.isEmpty(name)) return none;
		Side propertySide = null;
		for ( Iterator iter = values.iterator(); iter.hasNext(); ) {
            Side side = (Side) iter.next();
            if ( StringUtils.areEqual(side.getName(),name)) {
                propertySide = side;
                break;
            }
        }
		if (propertySide == null ){
			propertySide = fromCode(name.charAt(0));
		}
		return propertySide;
	}
	
	public char getCode() {
		return code;
	}

	/**
	 * Only buy and sell have an opposite; any other side is logged and gives null.
	 */
	public Side opposite(){
		if ( isBuy() ){
			return sell;
		}
		if ( isSell() ){
			return buy;
		}
		Logger2.logError("invalid side=" + this + " to getOppositeSide");
		return null;
	}


	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		Side other = (Side) obj;
		if (code != other.getCode()) {
			return false;
		}
		return true;
	}

	/**
	 * Identity check, so only the shared buy constant qualifies.
	 */
	public boolean isBuy() {
		return this == buy;
	}

	public boolean isOrderType1(){
		return (this == codeE || this == codeL || this == codeU);
	}
	
	public boolean isOrderType2(){
		return (this == codeI || this == codeD || this == codeR);
	}
	
	public boolean isOrderType3(){
		return (this == codeV || this == codeC || this == codeT);
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		return code;
	}

	public boolean isSell() {
		return this == sell;
	}

	public String getName() {
		return name;
	}

	public int getRank() {
		return rank;
	}

	public String getShortName() {
		return shortName;
	}

	public String getLongName() {
		return longName;
	}

	public char code() {
		return code;
	}

	public String name() {
		return name;
	}

	/** The side as trade details show it: its long name. */
	public String displayName() {
		return longName;
	}

	/** Only buy and sell orders may give a cash amount instead of a quantity. */
	public boolean allowsCashQuantity() {
		return isBuy() || isSell();
	}
	
	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return name;
	}

}
