package app.marketdata;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import utils.Logger2;

/**
 * Integer market data code with a tag. Each constructed instance registers itself in
 * FIELDS_BY_VALUE, replacing any earlier instance with the same value.
 */
public class MarketDataField extends IntegerTaggedValue {

    /**
     * Each constant's value is the number in its name, except FIELD_0_ALIAS. Declaration order is
     * not numeric order.
     */
    public static final Integer FIELD_0 = 0;
    public static final Integer FIELD_1 = 1;
    public static final Integer FIELD_2 = 2;
    public static final Integer FIELD_3 = 3;
    public static final Integer FIELD_4 = 4;
    public static final Integer FIELD_5 = 5;
    public static final Integer FIELD_6 = 6;
    public static final Integer FIELD_7 = 7;
    public static final Integer FIELD_464 = 464;
    public static final Integer FIELD_8 = 8;
    public static final Integer FIELD_9 = 9;
    public static final Integer FIELD_10 = 10;
    public static final Integer FIELD_11 = 11;
    public static final Integer FIELD_12 = 12;
    public static final Integer FIELD_13 = 13;

    /**
     * Mutable ArrayList copy holding codes 0 to 13 in order. FIELD_464, declared among them, is
     * not included.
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
     * Same value as FIELD_0, so NAMES_BY_VALUE keeps whichever of the two names getDeclaredFields
     * returns later. That order is unspecified.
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
     * Fixed-size list from Arrays.asList: elements can be replaced, but add or remove throw
     * UnsupportedOperationException.
     */
    public static final List FIELD_LIST_1 = Arrays.asList(
            FIELD_48, FIELD_14, FIELD_18, FIELD_15, FIELD_16, FIELD_51, FIELD_19, FIELD_478, FIELD_565, FIELD_17
    );

    /**
     * Also fixed-size; the listed order is kept.
     */
    public static final List FIELD_LIST_2 = Arrays.asList(
            FIELD_48, FIELD_162, FIELD_478
    );

    /**
     * Filled only by the constructor. The Integer constants above are not instances, so forValue
     * creates each field on its first lookup.
     */
    public static final HashMap FIELDS_BY_VALUE = new HashMap();
    public static final HashMap NAMES_BY_VALUE = new HashMap();
    /**
     * Shared counter without locking. Every constructed instance, dynamic ones included, takes the
     * next value.
     */
    public static int nextId = 0;
    public int instanceId;

    // Name of every public static final Integer constant, keyed by its value
    static {
        // This block follows the constant declarations, so static initialisation has already set
        // them. Moved above them, field.get would read null values.
        Field[] fields = MarketDataField.class.getDeclaredFields();
        Field[] declared = fields;
        int count = fields.length;

        for (int index = 0; index < count; ++index) {
            Field field = declared[index];
            // Only boxed Integer fields qualify. The int counter and the lists and maps are
            // skipped.
            if (field.getType().equals(Integer.class)) {
                int modifiers = field.getModifiers();
                // Only public static final constants qualify; field.get(null) needs a static
                // field.
                if (Modifier.isPublic(modifiers) && Modifier.isStatic(modifiers) && Modifier.isFinal(modifiers)) {
                    try {
                        Integer value = (Integer)field.get((Object)null);
                        NAMES_BY_VALUE.put(value, field.getName());
                    } catch (IllegalAccessException ex) {
                        Logger2.error("Can\'t get value of market data field " + field.getName() + " due IllegalAccessException");
                    }
                }
            }
        }

    }

    public MarketDataField(Integer value, String tag) {
        super(value, tag);
        this.instanceId = this.allocateId();
        FIELDS_BY_VALUE.put(value, this);
    }

    /**
     * An unknown value gets a new field tagged "dynamic_field_" plus the value; for example, 999
     * gives "dynamic_field_999". It registers itself, so later calls return the same instance.
     */
    public static MarketDataField forValue(Integer value) {
        MarketDataField field = (MarketDataField)FIELDS_BY_VALUE.get(value);
        if (field == null) {
            field = new MarketDataField(value, "dynamic_field_" + value);
        }

        return field;
    }

    /**
     * Both arguments must be non-null. Only their value lists are compared.
     */
    public static boolean flagsDiffer(IntFlags flags1, IntFlags flags2) {
        return collectionsDiffer(flags1.getValues(), flags2.getValues());
    }

    /**
     * Order-insensitive comparison. Both empty counts as equal; exactly one empty counts as
     * different. Size plus mutual containment ignores how often values repeat, so [1, 1, 2] and
     * [1, 2, 2] do not differ, while [1] and [] do.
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
     * Constant name for a code, or null when no constant has it. For example, 464 gives
     * "FIELD_464", and 0 gives either FIELD_0 or FIELD_0_ALIAS.
     */
    public static String nameOf(int value) {
        return (String)NAMES_BY_VALUE.get(value);
    }

    /**
     * Post-increment: the first instance gets 0.
     */
    public int allocateId() {
        return nextId++;
    }
}
