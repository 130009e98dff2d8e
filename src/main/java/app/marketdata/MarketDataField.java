/*
 * Holds numeric market data codes and a registry of MarketDataField objects built from them. The
 * static block finds the boxed Integer constants FIELD_n by reflection and records them in
 * NAMES_BY_VALUE, so nameOf(n) turns a code back into a constant name; the primitive int
 * constants, with many names per code, stay out of that map. Each MarketDataField registers itself
 * in FIELDS_BY_VALUE under its value, and forValue returns that object or builds one with a
 * generated tag. collectionsDiffer and flagsDiffer compare flag sets regardless of order.
 */
package app.marketdata;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import utils.Logger2;

public class MarketDataField extends IntegerTaggedValue {

    /**
     * Boxed through Integer.valueOf, so values from -128 to 127 come from the shared cache and
     * compare equal with ==, while larger ones such as FIELD_464 need equals. Every public static
     * final Integer here gets an entry in NAMES_BY_VALUE.
     */
    public static final Integer FIELD_0 = 0;
    public static final Integer FIELD_1 = 1;
    public static final Integer FIELD_2 = 2;
    public static final Integer FIELD_3 = 3;
    public static final Integer FIELD_4 = 4;
    public static final Integer FIELD_5 = 5;
    public static final Integer FIELD_6 = 6;
    public static final Integer FIELD_7 = 7;
    /**
     * Declared among the codes 0 to 13 but not part of FIELD_LIST_0; lookups go by value, so
     * declaration order plays no part in them.
     */
    public static final Integer FIELD_464 = 464;
    public static final Integer FIELD_8 = 8;
    public static final Integer FIELD_9 = 9;
    public static final Integer FIELD_10 = 10;
    public static final Integer FIELD_11 = 11;
    public static final Integer FIELD_12 = 12;
    public static final Integer FIELD_13 = 13;

    /**
     * Copied into an ArrayList, so unlike FIELD_LIST_1 and FIELD_LIST_2 it can grow or shrink, and
     * the final field does not stop callers from changing its shared contents. It holds the 14
     * codes 0 to 13 in ascending order, the same values as the named codes PRICE through OPEN. It
     * must stay below the constants it lists, because these Integer fields are assigned in
     * declaration order and one read before its own line has run is still null.
     */
    public static final List FIELD_LIST_0 = new ArrayList(Arrays.asList(new Integer[]{
        FIELD_0, FIELD_1, FIELD_2, FIELD_3, FIELD_4, FIELD_5, FIELD_6,
        FIELD_7, FIELD_8, FIELD_9, FIELD_10, FIELD_11, FIELD_12, FIELD_13
    }));
    public static final Integer FIELD_14 = 14;
    public static final Integer FIELD_15 = 15;
    public static final Integer FIELD_16 = 16;
    public static final Integer FIELD_17 = 17;
    public static final Integer FIELD_18 = 18;
    public static final Integer FIELD_19 = 19;
    public static final Integer FIELD_20 = 20;
    /**
     * Has the same value as FIELD_0, so both names compete for key 0 in NAMES_BY_VALUE. The map
     * keeps whichever name the static block meets last, and getDeclaredFields returns fields in no
     * specified order, so nameOf(0) may give either name.
     */
    public static final Integer FIELD_0_ALIAS = FIELD_0;
    public static final Integer FIELD_23 = 23;
    public static final Integer FIELD_27 = 27;
    public static final Integer FIELD_28 = 28;
    public static final Integer FIELD_29 = 29;
    public static final Integer FIELD_30 = 30;
    public static final Integer FIELD_31 = 31;
    public static final Integer FIELD_32 = 32;
    public static final Integer FIELD_33 = 33;
    public static final Integer FIELD_34 = 34;
    public static final Integer FIELD_35 = 35;
    public static final Integer FIELD_36 = 36;
    public static final Integer FIELD_37 = 37;
    public static final Integer FIELD_38 = 38;
    public static final Integer FIELD_39 = 39;
    public static final Integer FIELD_40 = 40;
    public static final Integer FIELD_41 = 41;
    public static final Integer FIELD_42 = 42;
    public static final Integer FIELD_43 = 43;
    public static final Integer FIELD_44 = 44;
    public static final Integer FIELD_45 = 45;
    public static final Integer FIELD_46 = 46;
    public static final Integer FIELD_47 = 47;
    public static final Integer FIELD_48 = 48;
    public static final Integer FIELD_49 = 49;
    public static final Integer FIELD_50 = 50;
    public static final Integer FIELD_51 = 51;
    public static final Integer FIELD_53 = 53;
    public static final Integer FIELD_54 = 54;
    public static final Integer FIELD_56 = 56;
    public static final Integer FIELD_57 = 57;
    public static final Integer FIELD_58 = 58;
    public static final Integer FIELD_59 = 59;
    public static final Integer FIELD_60 = 60;
    public static final Integer FIELD_64 = 64;
    public static final Integer FIELD_65 = 65;
    public static final Integer FIELD_66 = 66;
    public static final Integer FIELD_67 = 67;
    public static final Integer FIELD_68 = 68;
    public static final Integer FIELD_69 = 69;
    public static final Integer FIELD_70 = 70;
    public static final Integer FIELD_71 = 71;
    public static final Integer FIELD_72 = 72;
    public static final Integer FIELD_73 = 73;
    public static final Integer FIELD_74 = 74;
    public static final Integer FIELD_76 = 76;
    public static final Integer FIELD_77 = 77;
    public static final Integer FIELD_78 = 78;
    public static final Integer FIELD_79 = 79;
    public static final Integer FIELD_80 = 80;
    public static final Integer FIELD_81 = 81;
    public static final Integer FIELD_82 = 82;
    public static final Integer FIELD_83 = 83;
    public static final Integer FIELD_84 = 84;
    public static final Integer FIELD_85 = 85;
    public static final Integer FIELD_86 = 86;
    public static final Integer FIELD_87 = 87;
    public static final Integer FIELD_88 = 88;
    public static final Integer FIELD_89 = 89;
    public static final Integer FIELD_90 = 90;
    public static final Integer FIELD_91 = 91;
    public static final Integer FIELD_92 = 92;
    public static final Integer FIELD_93 = 93;
    public static final Integer FIELD_94 = 94;
    public static final Integer FIELD_95 = 95;
    public static final Integer FIELD_96 = 96;
    public static final Integer FIELD_97 = 97;
    /**
     * FIELD_618 here and FIELD_101 further down sit out of numeric order, which matters to nothing
     * in this class, since each of them has a value of its own.
     */
    public static final Integer FIELD_618 = 618;
    public static final Integer FIELD_98 = 98;
    public static final Integer FIELD_100 = 100;
    public static final Integer FIELD_102 = 102;
    public static final Integer FIELD_103 = 103;
    public static final Integer FIELD_135 = 135;
    public static final Integer FIELD_157 = 157;
    public static final Integer FIELD_158 = 158;
    public static final Integer FIELD_160 = 160;
    public static final Integer FIELD_161 = 161;
    public static final Integer FIELD_163 = 163;
    public static final Integer FIELD_164 = 164;
    public static final Integer FIELD_162 = 162;
    public static final Integer FIELD_165 = 165;
    public static final Integer FIELD_166 = 166;
    public static final Integer FIELD_167 = 167;
    public static final Integer FIELD_168 = 168;
    public static final Integer FIELD_169 = 169;
    public static final Integer FIELD_170 = 170;
    public static final Integer FIELD_171 = 171;
    public static final Integer FIELD_172 = 172;
    public static final Integer FIELD_173 = 173;
    public static final Integer FIELD_175 = 175;
    public static final Integer FIELD_177 = 177;
    public static final Integer FIELD_181 = 181;
    public static final Integer FIELD_182 = 182;
    public static final Integer FIELD_183 = 183;
    public static final Integer FIELD_184 = 184;
    public static final Integer FIELD_185 = 185;
    public static final Integer FIELD_180 = 180;
    public static final Integer FIELD_186 = 186;
    public static final Integer FIELD_224 = 224;
    public static final Integer FIELD_228 = 228;
    public static final Integer FIELD_230 = 230;
    public static final Integer FIELD_231 = 231;
    public static final Integer FIELD_249 = 249;
    public static final Integer FIELD_253 = 253;
    public static final Integer FIELD_280 = 280;
    public static final Integer FIELD_424 = 424;
    public static final Integer FIELD_426 = 426;
    public static final Integer FIELD_432 = 432;
    public static final Integer FIELD_437 = 437;
    public static final Integer FIELD_447 = 447;
    public static final Integer FIELD_448 = 448;
    public static final Integer FIELD_450 = 450;
    public static final Integer FIELD_451 = 451;
    public static final Integer FIELD_452 = 452;
    public static final Integer FIELD_453 = 453;
    public static final Integer FIELD_455 = 455;
    public static final Integer FIELD_456 = 456;
    public static final Integer FIELD_465 = 465;
    public static final Integer FIELD_469 = 469;
    public static final Integer FIELD_470 = 470;
    public static final Integer FIELD_471 = 471;
    public static final Integer FIELD_472 = 472;
    public static final Integer FIELD_473 = 473;
    public static final Integer FIELD_474 = 474;
    public static final Integer FIELD_475 = 475;
    public static final Integer FIELD_476 = 476;
    public static final Integer FIELD_477 = 477;
    public static final Integer FIELD_478 = 478;
    public static final Integer FIELD_101 = 101;
    public static final Integer FIELD_617 = 617;
    /**
     * The highest FIELD_n value. None of the named int codes from 1001 up has a FIELD_n
     * counterpart, so nameOf returns null for them.
     */
    public static final Integer FIELD_650 = 650;

    public static final Integer FIELD_479 = 479;
    public static final Integer FIELD_480 = 480;

    public static final Integer FIELD_466 = 466;
    public static final Integer FIELD_467 = 467;
    public static final Integer FIELD_468 = 468;

    public static final Integer FIELD_561 = 561;
    public static final Integer FIELD_562 = 562;
    public static final Integer FIELD_563 = 563;
    public static final Integer FIELD_564 = 564;
    public static final Integer FIELD_565 = 565;
    public static final Integer FIELD_566 = 566;
    public static final Integer FIELD_567 = 567;
    public static final Integer FIELD_568 = 568;
    public static final Integer FIELD_569 = 569;
    public static final Integer FIELD_570 = 570;
    public static final Integer FIELD_572 = 572;
    public static final Integer FIELD_573 = 573;
    public static final Integer FIELD_575 = 575;
    public static final Integer FIELD_577 = 577;
    public static final Integer FIELD_579 = 579;
    public static final Integer FIELD_578 = 578;
    public static final Integer FIELD_580 = 580;
    public static final Integer FIELD_586 = 586;
    public static final Integer FIELD_589 = 589;
    public static final Integer FIELD_590 = 590;
    public static final Integer FIELD_591 = 591;
    public static final Integer FIELD_602 = 602;
    public static final Integer FIELD_615 = 615;
    public static final Integer FIELD_616 = 616;

    /**
     * A fixed-size Arrays.asList view: set works, but add and remove throw
     * UnsupportedOperationException. Its ten values match, in order, the named codes EXCHANGE,
     * SYMBOL, SEC_TYPE, CONID, COMPANY_NAME, EXTERNAL_POSITION_HOLDER, CONTRACT_DESCRIPTION_2,
     * CONTRACT_DESCRIPTION_4, IS_EVENT_TRADING and CONTRACT_DESCRIPTION.
     */
    public static final List FIELD_LIST_1 = Arrays.asList(
            FIELD_48, FIELD_14, FIELD_18, FIELD_15, FIELD_16, FIELD_51, FIELD_19, FIELD_478, FIELD_565, FIELD_17
    );

    /**
     * Also fixed-size; its three values equal DEFAULT_FIELD_PRIMARY, DEFAULT_FIELD_SECONDARY and
     * DEFAULT_FIELD_EXTRA, in that order.
     */
    public static final List FIELD_LIST_2 = Arrays.asList(
            FIELD_48, FIELD_162, FIELD_478
    );


    // ---- Named market data codes. ----
    // Declared as primitive int (not Integer) so that the static block below keeps NAMES_BY_VALUE
    // for the FIELD_n constants only (nameOf(n) still answers "FIELD_n"). Callers box them.
    // Codes marked [seen] are taken from first-commit columns that request the same data under a
    // FIELD_n code (e.g. portfolio.columns.HighColumn FIELD_8 vs atws.shared.ui.table.HighColumn HIGH);
    // [inferred] from the order and company of FIELD_n codes in first-commit request lists (the
    // contract fields 14..19, the quote block 0..13); [own] codes (1001 and up) stand for data
    // that no first-commit FIELD_n request names; names in one line share one code.
    // Short names of codes, for the price panel's request list (AlraFenOrderEntryPresenter): F_n is code n.
    public static final int F_TICKER = 14; // SYMBOL
    /**
     * Each F_n equals n, just as F_TICKER equals SYMBOL (14). These are int compile-time
     * constants, so their values are copied into calling classes when those compile, and a changed
     * value reaches a caller only after that caller is recompiled.
     */
    public static final int F_0 = 0;
    public static final int F_1 = 1;
    public static final int F_2 = 2;
    public static final int F_3 = 3;
    public static final int F_4 = 4;
    public static final int F_5 = 5;
    public static final int F_6 = 6;
    public static final int F_8 = 8;
    public static final int F_9 = 9;
    public static final int F_15 = 15;
    public static final int F_16 = 16;
    /**
     * This class has no FIELD_21, so nameOf(21) is null, and forValue(21) builds a field tagged
     * "dynamic_field_21" unless one was registered before.
     */
    public static final int F_21 = 21;
    public static final int F_23 = 23;
    /**
     * Likewise there is no FIELD_24, so nameOf(24) gives null.
     */
    public static final int F_24 = 24;
    public static final int F_37 = 37;
    public static final int F_45 = 45;
    public static final int F_53 = 53;
    public static final int F_56 = 56;
    public static final int F_57 = 57;
    public static final int F_58 = 58;
    public static final int F_66 = 66;
    public static final int F_72 = 72;
    public static final int F_73 = 73;
    /**
     * Seven names share code 0, the value of FIELD_0 and the first entry of FIELD_LIST_0. Names on
     * one code are interchangeable; for example, LAST == PRICE is true.
     */
    public static final int FIELD_LAST = 0; // [seen]
    public static final int LAST = 0; // [seen]
    public static final int LAST_DOUBLE = 0; // [seen]
    public static final int LAST_PRICE = 0; // [seen]
    public static final int MARKET_DATA_LAST = 0; // [seen]
    public static final int MARKET_DATA_LAST_PRICE = 0; // [seen]
    public static final int PRICE = 0; // [seen]
    /**
     * Code 1 has eight names. Because these are ints, CHANGE == FIELD_1 unboxes FIELD_1 and is
     * true, and Integer.valueOf(CHANGE).equals(FIELD_1) holds as well.
     */
    public static final int CHANGE = 1; // [seen]
    public static final int CHANGE_INT = 1; // [seen]
    public static final int FIELD_CH = 1; // [seen]
    public static final int FIELD_DAY_CHANGE_PRICE = 1; // [seen]
    public static final int FIELD_PRICE_CHANGE = 1; // [seen]
    public static final int MARKET_DATA_CHANGE = 1; // [seen]
    public static final int NET_CHANGE = 1; // [seen]
    public static final int PRICE_CHANGE = 1; // [seen]
    public static final int CHANGE_PERCENT = 2; // [seen]
    public static final int CHANGE_PERCENT_INT = 2; // [seen]
    public static final int FIELD_CH_PER = 2; // [seen]
    public static final int FIELD_DAY_CHANGE = 2; // [seen]
    public static final int FIELD_PRICE_CHANGE_PERCENT = 2; // [seen]
    public static final int MARKET_DATA_CHANGE_PERC = 2; // [seen]
    public static final int PRICE_CHANGE_PERCENT = 2; // [seen]
    /**
     * Codes 3 to 9 continue the run 0 to 13 that FIELD_LIST_0 holds, each under several names.
     */
    public static final int BID = 3; // [inferred]
    public static final int BID_DOUBLE = 3; // [inferred]
    public static final int BID_PRICE = 3; // [inferred]
    public static final int FIELD_BID = 3; // [inferred]
    public static final int FIELD_BID_PRICE = 3; // [inferred]
    public static final int MARKET_DATA_BID = 3; // [inferred]
    public static final int ASK = 4; // [inferred]
    public static final int ASK_DOUBLE = 4; // [inferred]
    public static final int ASK_PRICE = 4; // [inferred]
    public static final int FIELD_ASK = 4; // [inferred]
    public static final int FIELD_ASK_PRICE = 4; // [inferred]
    public static final int MARKET_DATA_ASK = 4; // [inferred]
    public static final int BID_SIZE = 5; // [inferred]
    public static final int FIELD_BID_SIZE = 5; // [inferred]
    public static final int MARKET_DATA_BID_SIZE = 5; // [inferred]
    public static final int ASK_SIZE = 6; // [inferred]
    public static final int ASK_SIZE_INT = 6; // [inferred]
    public static final int FIELD_ASK_SIZE = 6; // [inferred]
    public static final int MARKET_DATA_ASK_SIZE = 6; // [inferred]
    public static final int DAY_VOLUME = 7; // [inferred]
    public static final int FIELD_VOLUME = 7; // [inferred]
    public static final int VOLUME = 7; // [inferred]
    public static final int FIELD_HIGH = 8; // [seen]
    public static final int HIGH = 8; // [seen]
    public static final int HIGH_INT = 8; // [seen]
    public static final int HIGH_PRICE = 8; // [seen]
    public static final int FIELD_LOW = 9; // [inferred]
    public static final int LOW = 9; // [inferred]
    public static final int LOW_INT = 9; // [inferred]
    public static final int LOW_PRICE = 9; // [inferred]
    public static final int FIELD_POSITION = 10; // [seen]
    public static final int FIELD_POSITION_DISPLAY = 10; // [seen]
    public static final int POSITION = 10; // [seen]
    public static final int FIELD_MARKET_VALUE = 11; // [inferred]
    public static final int MARKET_VALUE = 11; // [inferred]
    public static final int AVERAGE_PRICE = 12; // [seen]
    public static final int AVG_PRICE = 12; // [seen]
    public static final int FIELD_AVERAGE_COST = 12; // [seen]
    public static final int FIELD_OPEN = 13; // [inferred]
    public static final int FIELD_OPEN_PRICE = 13; // [inferred]
    public static final int MARKET_DATA_OPEN = 13; // [inferred]
    public static final int OPEN = 13; // [inferred]
    public static final int OPEN_INT = 13; // [inferred]
    public static final int OPEN_PRICE = 13; // [inferred]
    /**
     * Codes 14 to 19 all appear in FIELD_LIST_1, though in the order 14, 18, 15, 16, 19, 17.
     */
    public static final int SYMBOL = 14; // [inferred]
    public static final int SYMBOL_INT = 14; // [inferred]
    public static final int CONID = 15; // [inferred]
    public static final int CONID_EXCHANGE = 15; // [inferred]
    public static final int FIELD_CONID = 15; // [inferred]
    public static final int COMPANY_NAME = 16; // [inferred]
    public static final int FIELD_PROFILE_NAME = 16; // [inferred]
    public static final int CONTRACT_DESCRIPTION = 17; // [seen]
    public static final int CONTRACT_DESCRIPTION_1 = 17; // [seen]
    public static final int DESCRIPTION = 17; // [seen]
    public static final int FIELD_INSTRUMENT_TYPE = 18; // [inferred]
    public static final int FIELD_SEC_TYPE = 18; // [inferred]
    public static final int SEC_TYPE = 18; // [inferred]
    public static final int CONTRACT_DESCRIPTION_2 = 19; // [inferred]
    /**
     * Every named code below 1001 equals some FIELD_n value, so nameOf maps it to that FIELD_n
     * name; for example, nameOf(DIVIDEND_YIELD) gives "FIELD_35".
     */
    public static final int DIVIDEND_AMOUNT = 34; // [seen]
    public static final int DIVIDEND_PER_SHARE = 34; // [seen]
    public static final int MARKET_DATA_DIVIDENDS = 34; // [seen]
    public static final int DIVIDEND_YIELD = 35; // [seen]
    public static final int FIELD_DIVIDEND_YIELD = 35; // [seen]
    public static final int FIELD_COST = 40; // [seen]
    public static final int CLOSE = 44; // [seen]
    public static final int CLOSE_INT = 44; // [seen]
    public static final int CLOSE_PRICE = 44; // [seen]
    public static final int FIELD_CLOSE = 44; // [seen]
    public static final int FIELD_PREVIOUS_CLOSE = 44; // [seen]
    public static final int MARKET_DATA_CLOSE = 44; // [seen]
    public static final int FIELD_UNREALIZED_PNL = 47; // [seen]
    public static final int UNREALIZED_PNL = 47; // [seen]
    /**
     * Shares 48 with EXCHANGE; both FIELD_LIST_1 and FIELD_LIST_2 start with this value.
     */
    public static final int DEFAULT_FIELD_PRIMARY = 48; // [inferred]
    public static final int EXCHANGE = 48; // [inferred]
    public static final int EXTERNAL_POSITION_HOLDER = 51; // [inferred]
    public static final int DAILY_PNL = 54; // [seen]
    public static final int FIELD_DAILY_PNL = 54; // [seen]
    public static final int FIELD_REALIZED_PNL = 56; // [inferred]
    public static final int REALIZED_PNL = 56; // [inferred]
    public static final int UNREALIZED_PNL_PCT = 57; // [seen]
    public static final int LAST_ATTRIBUTES = 59; // [seen]
    public static final int CALENDAR_DAYS_TO_LTD = 60; // [seen]
    public static final int FIELD_QUOTES_CALENDAR_DAYS_TO_LTD = 60; // [seen]
    /**
     * Codes 65 to 68 each have a plain name and an F_MODEL_OPTION_ name; F_66 also equals GAMMA.
     */
    public static final int DELTA = 65; // [seen]
    public static final int F_MODEL_OPTION_DELTA = 65; // [seen]
    public static final int F_MODEL_OPTION_GAMMA = 66; // [seen]
    public static final int GAMMA = 66; // [seen]
    public static final int F_MODEL_OPTION_VEGA = 67; // [seen]
    public static final int VEGA = 67; // [seen]
    public static final int F_MODEL_OPTION_THETA = 68; // [seen]
    public static final int THETA = 68; // [seen]
    public static final int FIELD_LAST_SIZE = 72; // [seen]
    public static final int LAST_SIZE = 72; // [seen]
    public static final int MARKET_DATA_LAST_SIZE = 72; // [seen]
    public static final int NBBO = 73; // [seen]
    public static final int NBBO_EXCHANGES = 73; // [seen]
    public static final int FIELD_MONEYNESS = 87; // [seen]
    public static final int TIME_VALUE_PCT = 95; // [seen]
    /**
     * Its value 162 is the middle entry of FIELD_LIST_2 and the value of FIELD_162.
     */
    public static final int DEFAULT_FIELD_SECONDARY = 162; // [inferred]
    public static final int CONTRACT_DESCRIPTION_4 = 478; // [inferred]
    public static final int DEFAULT_FIELD_EXTRA = 478; // [inferred]
    public static final int IS_EVENT_TRADING = 565; // [seen]
    /**
     * The codes from here on run from 1001 up to 1132 and have no FIELD_n twin, so nameOf returns
     * null for them and forValue creates a dynamic field. A new code placed on a number already
     * used here would be treated as the same field as the names already on it.
     */
    public static final int MARKET_DATA_52_WEEK_HIGH = 1001; // [own]
    public static final int WEEK52_HIGH = 1001; // [own]
    public static final int WEEK_52_HIGH = 1001; // [own]
    public static final int MARKET_DATA_52_WEEK_LOW = 1002; // [own]
    public static final int WEEK52_LOW = 1002; // [own]
    public static final int WEEK_52_LOW = 1002; // [own]
    public static final int FIELD_IMPLIED_VOLATILITY = 1003; // [own]
    public static final int FIELD_OPTIONS_IMPLIED_VOLATILITY = 1003; // [own]
    public static final int IMPLIED_VOLATILITY = 1003; // [own]
    public static final int VOLATILITY = 1003; // [own]
    public static final int FIELD_HISTORICAL_VOLATILITY = 1004; // [own]
    public static final int HISTORICAL_VOLATILITY = 1004; // [own]
    public static final int HIST_VOLATILITY = 1004; // [own]
    public static final int FIELD_OPEN_INTEREST = 1005; // [own]
    public static final int OPEN_INTEREST = 1005; // [own]
    public static final int MARK = 1006; // [own]
    public static final int MARK_PRICE = 1006; // [own]
    public static final int FIELD_MCAP = 1007; // [own]
    public static final int MARKET_CAP = 1007; // [own]
    public static final int EPS = 1008; // [own]
    public static final int MARKET_DATA_EPS = 1008; // [own]
    public static final int FIELD_STRIKE_PRICE = 1009; // [own]
    public static final int STRIKE = 1009; // [own]
    public static final int FIELD_LAST_TIME = 1010; // [own]
    public static final int FIELD_LAST_TIMESTAMP = 1010; // [own]
    public static final int LAST_TIMESTAMP = 1010; // [own]
    public static final int TRADE_TIME = 1010; // [own]
    public static final int FIELD_LAST_EXCH = 1011; // [own]
    public static final int FIELD_LAST_EXCHANGE = 1011; // [own]
    public static final int MARKET_DATA_LAST_EXCH = 1011; // [own]
    public static final int ASK_EXCHANGE = 1012; // [own]
    public static final int FIELD_ASK_EXCH = 1012; // [own]
    public static final int FIELD_ASK_EXCHANGE = 1012; // [own]
    public static final int FIELD_BID_EXCH = 1013; // [own]
    public static final int AVG_VOLUME = 1014; // [own]
    public static final int FIELD_AVG_VOLUME = 1014; // [own]
    public static final int FIELD_LISTING_EXCHANGE = 1015; // [own]
    public static final int FIELD_PRIMARY_EXCHANGE = 1015; // [own]
    public static final int LISTING_EXCHANGE = 1015; // [own]
    public static final int FIELD_LOCAL_SYMBOL = 1016; // [own]
    public static final int LOCAL_SYMBOL_2 = 1016; // [own]
    public static final int PRICE_LIMIT_STATUS = 1017; // [own]
    public static final int UPPER_PRICE_LIMIT = 1018; // [own]
    public static final int LOWER_PRICE_LIMIT = 1019; // [own]
    public static final int DETAILED_POSITION = 1020; // [own]
    public static final int POSITION_DETAILS = 1020; // [own]
    public static final int ALTERNATE_EXCHANGE_ASK = 1021; // [own]
    public static final int ASK_NBBO = 1022; // [own]
    public static final int ASX_DATA = 1023; // [own]
    public static final int BANK_FIRM_ASK = 1024; // [own]
    public static final int BID_ALL = 1025; // [own]
    public static final int BID_NBBO = 1026; // [own]
    public static final int CALL_OI = 1027; // [own]
    public static final int CFD_UNDERLYING = 1028; // [own]
    public static final int CHANGE_OPT_INT = 1029; // [own]
    public static final int CHANGE_OPT_PERCENT_INT = 1030; // [own]
    public static final int CLOSE_ASK_PRICE = 1031; // [own]
    public static final int CLOSE_BID_PRICE = 1032; // [own]
    public static final int COMBO_LEGS = 1033; // [own]
    public static final int COMBO_LEGS_DESCRIPTION = 1034; // [own]
    public static final int COMBO_LEGS_DETAILS = 1035; // [own]
    public static final int COMP = 1036; // [own]
    public static final int CONDITIONS_DATA = 1037; // [own]
    public static final int CONTRACT_CLARIFICATION = 1038; // [own]
    public static final int CURRENCY = 1039; // [own]
    public static final int CUSIP = 1040; // [own]
    public static final int DETAILS_EXPIRING = 1041; // [own]
    public static final int DETAILS_LOT_SIZE = 1042; // [own]
    public static final int DETAILS_PRIMARY = 1043; // [own]
    public static final int DETAILS_SECTOR = 1044; // [own]
    public static final int DISPLAY_NAME = 1045; // [own]
    public static final int EARNINGS_TIMESTAMP = 1046; // [own]
    public static final int EFFECT = 1047; // [own]
    public static final int EXECUTION_ID = 1048; // [own]
    public static final int EXPANDED_ROW_EXTRA_FIELD = 1049; // [own]
    public static final int EXPANDED_ROW_FIELD = 1050; // [own]
    public static final int EXTENDED_COLUMN = 1051; // [own]
    public static final int FIELD_BID_TIME = 1052; // [own]
    public static final int FIELD_CALENDAR_PNL = 1053; // [own]
    public static final int FIELD_COPYRIGHT = 1054; // [own]
    public static final int FIELD_HALTED = 1055; // [own]
    public static final int FIELD_IBALGO_TYPE = 1056; // [own]
    public static final int FIELD_LABEL = 1057; // [own]
    public static final int FIELD_LAST_EXCHANGE_TIMESTAMP = 1058; // [own]
    public static final int FIELD_LAST_SYMBOL = 1059; // [own]
    public static final int FIELD_LIQUIDITY = 1060; // [own]
    public static final int FIELD_LIQUID_HOURS = 1061; // [own]
    public static final int FIELD_MID_PRICE = 1062; // [own]
    public static final int FIELD_MONEYNESS_LABEL = 1063; // [own]
    public static final int FIELD_NET_YIELD_LABEL = 1064; // [own]
    public static final int FIELD_OPTION_ASK_RISK = 1065; // [own]
    public static final int FIELD_OPTION_BID_RISK = 1066; // [own]
    public static final int FIELD_OPTION_LAST_RISK = 1067; // [own]
    public static final int FIELD_PREV_LAST = 1068; // [own]
    public static final int FIELD_PRICE_MULTIPLIER = 1069; // [own]
    public static final int FIELD_PROFILE_SYMBOL = 1070; // [own]
    public static final int FIELD_SHORT_DESC = 1071; // [own]
    public static final int FIELD_SIZE_INCREMENT = 1072; // [own]
    public static final int FIELD_TICK_AGE = 1073; // [own]
    public static final int FIELD_TIMEZONE = 1074; // [own]
    public static final int FIELD_TRADING_HOURS = 1075; // [own]
    public static final int FIELD_USAGE_REQUIREMENTS = 1076; // [own]
    public static final int FROZEN = 1077; // [own]
    public static final int GREEKS = 1078; // [own]
    public static final int GREEKS_DETAIL = 1079; // [own]
    public static final int HIGH_TIME = 1080; // [own]
    public static final int IV_CHANGE = 1081; // [own]
    public static final int IV_PERCENTILE = 1082; // [own]
    public static final int LINKAGE_SPEC = 1083; // [own]
    public static final int LOW_TIME = 1084; // [own]
    public static final int MARKET_DATA_AUX = 1085; // [own]
    public static final int MARKET_DATA_AUX_ASK = 1086; // [own]
    public static final int MARKET_DATA_CHANGE_FROM_BID = 1087; // [own]
    public static final int MARKET_DATA_EXCHANGE_FOR_OBTAIN_MARGIN_DISCRIPTION = 1088; // [own]
    public static final int MARKET_DATA_EXCHANGE_FOR_OBTAIN_MARGIN_TYPE = 1089; // [own]
    public static final int MARKET_DATA_FUT_IS_ROLLING_CONTRACT = 1090; // [own]
    public static final int MARKET_DATA_LIVE_TIME = 1091; // [own]
    public static final int MARKET_DATA_SHARES_OUT = 1092; // [own]
    public static final int MARKET_DATA_STATE = 1093; // [own]
    public static final int MARKET_DATA_TICKS_COUNT = 1094; // [own]
    public static final int MARKET_DATA_UPDATE_FREQUENCY = 1095; // [own]
    public static final int MARKET_DATA_VENUE = 1096; // [own]
    public static final int OPTION_CHAIN = 1097; // [own]
    public static final int OPTION_EXERCISE_EXPIRATION = 1098; // [own]
    public static final int OPTION_EXERCISE_SHORT_DESCRIPTION = 1099; // [own]
    public static final int OPTION_EXERCISE_ZIGZAG = 1100; // [own]
    public static final int OPTION_PERF_PRIMARY = 1101; // [own]
    public static final int OPTION_PERF_SECONDARY = 1102; // [own]
    public static final int OPTION_PERF_TERTIARY = 1103; // [own]
    public static final int OPTION_VOLATILITY_BID_FIELD = 1104; // [own]
    public static final int OPT_VOLUME = 1105; // [own]
    public static final int ORDER_COLUMN = 1106; // [own]
    public static final int ORDER_ID = 1107; // [own]
    public static final int PE_RATIO = 1108; // [own]
    public static final int PORTFOLIO_COLUMN = 1109; // [own]
    public static final int PREV_ASK_DOUBLE = 1110; // [own]
    public static final int PREV_BID_DOUBLE = 1111; // [own]
    public static final int PREV_LAST_DOUBLE = 1112; // [own]
    public static final int PREV_OPEN_INTEREST_F = 1113; // [own]
    /**
     * Defined through PREV_OPEN_INTEREST_F, so both names stay on the same code if that number
     * changes.
     */
    public static final int PREV_OPEN_INTEREST_Future = PREV_OPEN_INTEREST_F; // [own]
    public static final int PRICE_LIMIT_EXTRA = 1114; // [own]
    public static final int PUT_OI = 1115; // [own]
    public static final int SETTLEMENT_PRICE = 1116; // [own]
    public static final int SHOW_ALL = 1117; // [own]
    public static final int SIDE_3 = 1118; // [own]
    public static final int SNAPSHOT = 1119; // [own]
    public static final int SPREAD_PCT = 1120; // [own]
    public static final int TOP_LEVEL_SUBSCRIPTION = 1121; // [own]
    public static final int TOTAL_BENEFITS = 1122; // [own]
    public static final int TRADE_LAUNCHPAD = 1123; // [own]
    public static final int UNDERLYING_SYMBOL = 1124; // [own]
    public static final int WEEK52_OPEN = 1125; // [own]
    public static final int YIELD_ASK = 1126; // [own]
    public static final int FUTURES_EXCHANGES = 1127; // [own] the exchanges of the contract's futures, ';' separated
    public static final int PRICE_SCALE = 1128; // [own] the chart's price scale, a power of ten (may come as "1E+2")
    public static final int MIN_MOVE = 1129; // [own] the chart's minimal price move, in units of 1/PRICE_SCALE
    public static final int MIN_MOVE2 = 1130; // [own] the chart's fraction of the minimal move ("0": none)
    public static final int EVI_AVAILABLE = 1131; // [own] "true" when the contract is an EVI one
    public static final int TRADE_KEY = 1132; // [own] the key the contract trades under; empty: not tradable

    /**
     * Filled by the constructor: every MarketDataField built is stored here under its value, the
     * last one built for a value replaces any earlier one, and nothing in this class removes
     * entries. It is a plain HashMap with no locking.
     */
    public static final HashMap FIELDS_BY_VALUE = new HashMap();
    /**
     * Maps an Integer code to a constant name and is filled only by the static block below, which
     * depends on this declaration appearing before it.
     */
    public static final HashMap NAMES_BY_VALUE = new HashMap();
    /**
     * A counter shared across all values for instanceId: the first field built gets 0, the next 1,
     * and so on.
     */
    public static int nextId = 0;
    /**
     * Set once in the constructor from allocateId, which makes it distinct per object unless the
     * counter wraps.
     */
    public int instanceId;

    // Name of every public static final Integer constant, keyed by its value
    static {
        // Static initializers run in textual order, so by this point every Integer constant holds
        // its value and both maps exist; moved above them, the block would read nulls or use a
        // null map. Field types are compared with Integer.class exactly, so the int constants,
        // whose type is int.class, and the List fields are skipped.
        Field[] fields = MarketDataField.class.getDeclaredFields();
        Field[] declared = fields;
        int count = fields.length;

        for (int index = 0; index < count; ++index) {
            Field field = declared[index];
            if (field.getType().equals(Integer.class)) {
                int modifiers = field.getModifiers();
                if (Modifier.isPublic(modifiers) && Modifier.isStatic(modifiers) && Modifier.isFinal(modifiers)) {
                    try {
                        // field.get(null) reads a static field, and for a value shared by two
                        // names the later put overwrites the earlier one.
                        Integer value = (Integer)field.get((Object)null);
                        NAMES_BY_VALUE.put(value, field.getName());
                    } catch (IllegalAccessException ex) {
                        Logger2.error("Can\'t get value of market data field " + field.getName() + " due IllegalAccessException");
                    }
                }
            }
        }

    }

    /**
     * Registers this object in FIELDS_BY_VALUE before the constructor returns, so building a
     * second field with the same value replaces the first in the registry while the first object
     * stays usable.
     */
    public MarketDataField(Integer value, String tag) {
        super(value, tag);
        this.instanceId = this.allocateId();
        FIELDS_BY_VALUE.put(value, this);
    }

    /**
     * Looks up the registry and, on a miss, builds a field whose tag is "dynamic_field_" plus the
     * value. That field registers itself, so forValue(1001) builds "dynamic_field_1001" once and
     * returns the same object on later calls. A null value gives a field keyed by null and tagged
     * "dynamic_field_null".
     */
    public static MarketDataField forValue(Integer value) {
        MarketDataField field = (MarketDataField)FIELDS_BY_VALUE.get(value);
        if (field == null) {
            field = new MarketDataField(value, "dynamic_field_" + value);
        }

        return field;
    }

    /**
     * Compares the two flag lists as sets through collectionsDiffer; both arguments must be
     * non-null, since getValues is called on each.
     */
    public static boolean flagsDiffer(IntFlags flags1, IntFlags flags2) {
        return collectionsDiffer(flags1.getValues(), flags2.getValues());
    }

    /**
     * Two collections that Logger2.isEmpty reports empty are equal, and one empty against one
     * non-empty differ (the XOR test). Otherwise they differ when their sizes differ or either
     * lacks an element of the other. Order is ignored, so [3, 5] and [5, 3] give false, and counts
     * of repeats are not compared, so [1, 1, 2] and [1, 2, 2] also give false.
     */
    public static boolean collectionsDiffer(Collection flags1, Collection flags2) {
        if (Logger2.isEmpty(flags1) && Logger2.isEmpty(flags2)) {
            return false;
        } else if (Logger2.isEmpty(flags1) ^ Logger2.isEmpty(flags2)) {
            return true;
        } else {
            return flags1.size() != flags2.size() || !flags1.containsAll(flags2) || !flags2.containsAll(flags1);
        }
    }

    /**
     * Boxes the int and looks it up, so nameOf(8) gives "FIELD_8", while a code with no FIELD_n
     * constant, such as 1001, gives null.
     */
    public static String nameOf(int value) {
        return (String)NAMES_BY_VALUE.get(value);
    }

    /**
     * Post-increment: returns the current count, then raises it. It is not synchronized, and past
     * Integer.MAX_VALUE it wraps to negative values.
     */
    public int allocateId() {
        return nextId++;
    }
}
