/*
 * Holds fixed tables of int identifiers as public static final arrays. There are no methods and no
 * state besides these constants, so every use is a direct field read such as
 * StyleableIds.attrIdsUpperN[13]. Each table is in ascending order, with entries near 16.8 million
 * listed ahead of entries near 2.13 billion. The same value often recurs in several tables at
 * different positions, so code that reads an entry by position depends on that table's exact
 * order. Inserting or removing an entry shifts every later index of that one table only. All
 * arrays are built once, during the class's static initialisation.
 */
package app.resources;

/**
 * Being abstract, the class cannot be created with new. Nothing here needs an instance, because
 * every member is a static field.
 */
public abstract class StyleableIds {

    /**
     * Has 29 entries, indices 0 to 28, all in the upper band. The six consecutive values
     * 2130903349 to 2130903354 sit at indices 3 to 8 and recur in attrIdsUpperSSet1. Index 9 holds
     * 2130903395, the one value that the run in attrIdsUpperT skips.
     */
    public static final int[] attrIdsLowerA = new int[] {
            2130903109,
            2130903116,
            2130903117,
            2130903349,
            2130903350,
            2130903351,
            2130903352,
            2130903353,
            2130903354,
            2130903395,
            2130903414,
            2130903415,
            2130903447,
            2130903570,
            2130903578,
            2130903584,
            2130903585,
            2130903589,
            2130903602,
            2130903625,
            2130903750,
            2130903901,
            2130903950,
            2130903957,
            2130903958,
            2130904067,
            2130904071,
            2130904193,
            2130904207
    };

    /**
     * Has a single entry, so only index 0 is valid. The same value also opens attrIdsUpperS,
     * attrIdsLowerXSet0 and attrIdsLowerHSet1.
     */
    public static final int[] attrIdsLowerB = new int[] {
            16842931
    };

    /**
     * Has one element. 16843071 also appears at index 0 of attrIdsUpperB, index 11 of
     * attrIdsUpperN, index 9 of attrIdsUpperO and index 3 of attrIdsUpperQSet1. This shows that
     * one value does not map to one position.
     */
    public static final int[] attrIdsLowerC = new int[] {
            16843071
    };

    /**
     * Has length zero, so a loop over it runs no times and reading index 0 throws
     * ArrayIndexOutOfBoundsException. It is still a separate object from the other empty tables,
     * so == between them is false.
     */
    public static final int[] attrIdsLowerD = new int[] {

    };

    /**
     * Has six entries, five of which also occur in attrIdsLowerA, at that table's indices 0, 1,
     * 13, 26 and 28. The value at index 2, 2130903265, is the only one that attrIdsLowerA lacks.
     */
    public static final int[] attrIdsLowerE = new int[] {
            2130903109,
            2130903116,
            2130903265,
            2130903570,
            2130904071,
            2130904207
    };

    /**
     * Holds two upper-band values that are not adjacent, at indices 0 and 1.
     */
    public static final int[] attrIdsLowerF = new int[] {
            2130903475,
            2130903609
    };

    /**
     * Has eight entries: one lower-band value at index 0, then seven upper-band values. 16842994
     * also appears in attrIdsUpperMSet1 and attrIdsLowerASet2.
     */
    public static final int[] attrIdsLowerG = new int[] {
            16842994,
            2130903184,
            2130903187,
            2130903738,
            2130903739,
            2130903892,
            2130904014,
            2130904022
    };

    /**
     * Has the same six values in the same order as attrIdsUpperGSet1. Arrays.equals between the
     * two returns true, while == returns false because each initializer creates its own array.
     */
    public static final int[] attrIdsLowerH = new int[] {
            16843036,
            16843156,
            16843157,
            16843158,
            16843532,
            16843533
    };

    /**
     * Has two lower-band entries. The value at index 1, 16843161, is also index 0 of attrIdsLowerJ
     * and the sole entry of attrIdsUpperHSet1.
     */
    public static final int[] attrIdsLowerI = new int[] {
            16842960,
            16843161
    };

    /**
     * Has four entries. After 16843161, indices 1 to 3 hold the consecutive values 16843849,
     * 16843850 and 16843851.
     */
    public static final int[] attrIdsLowerJ = new int[] {
            16843161,
            16843849,
            16843850,
            16843851
    };

    /**
     * Has nine entries, with three lower-band values at indices 0 to 2. The consecutive values
     * 2130903727 to 2130903729 occupy indices 5 to 7.
     */
    public static final int[] attrIdsLowerK = new int[] {
            16842964,
            16843919,
            16844096,
            2130903447,
            2130903476,
            2130903727,
            2130903728,
            2130903729,
            2130904057
    };

    /**
     * Has four entries in two adjacent pairs, 2130904048/49 and 2130904053/54. The values between
     * them, 2130904051 and 2130904052, form attrIdsUpperLSet0 instead.
     */
    public static final int[] attrIdsLowerL = new int[] {
            2130904048,
            2130904049,
            2130904053,
            2130904054
    };

    /**
     * Holds three consecutive values, 2130903724 to 2130903726, so index i holds 2130903724 plus
     * i.
     */
    public static final int[] attrIdsLowerM = new int[] {
            2130903724,
            2130903725,
            2130903726
    };

    /**
     * Is empty, like attrIdsLowerD, so any loop over it runs zero times and no index is valid.
     */
    public static final int[] attrIdsLowerN = new int[] {

    };

    /**
     * Has four entries, one lower-band value followed by three upper-band ones. The last two,
     * 2130904190 and 2130904191, are adjacent.
     */
    public static final int[] attrIdsLowerO = new int[] {
            16843033,
            2130904037,
            2130904190,
            2130904191
    };

    /**
     * Has four entries. 16843074 at index 0 recurs at index 2 of attrIdsUpperKSet1, and indices 1
     * to 3 hold the run 2130904184 to 2130904186.
     */
    public static final int[] attrIdsLowerP = new int[] {
            16843074,
            2130904184,
            2130904185,
            2130904186
    };

    /**
     * All seven entries are in the lower band. 16842804 at index 0 is also the first entry of
     * attrIdsLowerR, attrIdsUpperE, attrIdsUpperSSet0 and several other tables.
     */
    public static final int[] attrIdsLowerQ = new int[] {
            16842804,
            16843117,
            16843118,
            16843119,
            16843120,
            16843666,
            16843667
    };

    /**
     * Has 22 entries. Indices 1 to 5 hold 2130903102 to 2130903106. All four values of
     * attrIdsUpperJSet1 occur here, at indices 6, 7, 10 and 13. The entries at indices 16, 17, 20
     * and 21 are also the last four of attrIdsUpperOSet1.
     */
    public static final int[] attrIdsLowerR = new int[] {
            16842804,
            2130903102,
            2130903103,
            2130903104,
            2130903105,
            2130903106,
            2130903427,
            2130903428,
            2130903429,
            2130903430,
            2130903432,
            2130903433,
            2130903434,
            2130903435,
            2130903451,
            2130903509,
            2130903545,
            2130903554,
            2130903655,
            2130903731,
            2130904113,
            2130904162
    };

    /**
     * Has 127 entries, the second-largest table after attrIdsUpperQ; two lower-band values sit at
     * indices 0 and 1. From 2130903040, value 2130903040+k lies at index k+2 up to k=12. Because
     * 2130903053 is absent, the run resumes one index lower, so 2130903072 sits at index 33. The
     * missing 2130903053 appears in attrIdsUpperWSet0. The last ten entries, indices 117 to 126,
     * are 2130904269 to 2130904278.
     */
    public static final int[] attrIdsLowerS = new int[] {
            16842839,
            16842926,
            2130903040,
            2130903041,
            2130903042,
            2130903043,
            2130903044,
            2130903045,
            2130903046,
            2130903047,
            2130903048,
            2130903049,
            2130903050,
            2130903051,
            2130903052,
            2130903054,
            2130903055,
            2130903056,
            2130903057,
            2130903058,
            2130903059,
            2130903060,
            2130903061,
            2130903062,
            2130903063,
            2130903064,
            2130903065,
            2130903066,
            2130903067,
            2130903068,
            2130903069,
            2130903070,
            2130903071,
            2130903072,
            2130903077,
            2130903079,
            2130903080,
            2130903081,
            2130903082,
            2130903100,
            2130903157,
            2130903176,
            2130903177,
            2130903178,
            2130903179,
            2130903180,
            2130903189,
            2130903190,
            2130903218,
            2130903229,
            2130903278,
            2130903279,
            2130903280,
            2130903282,
            2130903283,
            2130903284,
            2130903285,
            2130903310,
            2130903312,
            2130903334,
            2130903364,
            2130903411,
            2130903412,
            2130903413,
            2130903417,
            2130903422,
            2130903440,
            2130903441,
            2130903444,
            2130903445,
            2130903446,
            2130903584,
            2130903600,
            2130903734,
            2130903735,
            2130903736,
            2130903737,
            2130903740,
            2130903741,
            2130903742,
            2130903743,
            2130903744,
            2130903745,
            2130903746,
            2130903747,
            2130903748,
            2130903927,
            2130903928,
            2130903929,
            2130903949,
            2130903951,
            2130903962,
            2130903964,
            2130903965,
            2130903966,
            2130903986,
            2130903987,
            2130903988,
            2130903989,
            2130904033,
            2130904034,
            2130904078,
            2130904136,
            2130904138,
            2130904139,
            2130904140,
            2130904142,
            2130904143,
            2130904144,
            2130904145,
            2130904151,
            2130904152,
            2130904210,
            2130904211,
            2130904214,
            2130904215,
            2130904260,
            2130904269,
            2130904270,
            2130904271,
            2130904272,
            2130904273,
            2130904274,
            2130904275,
            2130904276,
            2130904277,
            2130904278
    };

    /**
     * Has 27 upper-band entries. Indices 2 to 17 hold 2130903120 to 2130903136, skipping
     * 2130903125. 2130903110 at index 1 also appears at index 1 of attrIdsUpperBSet0.
     */
    public static final int[] attrIdsLowerT = new int[] {
            2130903099,
            2130903110,
            2130903120,
            2130903121,
            2130903122,
            2130903123,
            2130903124,
            2130903126,
            2130903127,
            2130903128,
            2130903129,
            2130903130,
            2130903131,
            2130903132,
            2130903133,
            2130903134,
            2130903135,
            2130903136,
            2130903586,
            2130903587,
            2130903652,
            2130903819,
            2130903823,
            2130903907,
            2130903909,
            2130904258,
            2130904259
    };

    /**
     * Has twelve entries, with the run 2130903153 to 2130903156 at indices 0 to 3. 2130903372 at
     * index 4 is the value missing from the run in attrIdsLowerVSet1, and it also appears in
     * attrIdsUpperFSet0.
     */
    public static final int[] attrIdsLowerU = new int[] {
            2130903153,
            2130903154,
            2130903155,
            2130903156,
            2130903372,
            2130903508,
            2130903653,
            2130903654,
            2130903761,
            2130903977,
            2130904005,
            2130904036
    };

    /**
     * Has ten entries, with one lower-band value at index 0. 2130904223 at index 7 also occurs in
     * attrIdsUpperASet1.
     */
    public static final int[] attrIdsLowerV = new int[] {
            16843065,
            2130903575,
            2130903603,
            2130903608,
            2130903831,
            2130904006,
            2130904008,
            2130904223,
            2130904226,
            2130904233
    };

    /**
     * Has 17 entries. The seven consecutive values 2130903494 to 2130903500 fill indices 3 to 9.
     * 2130903919, 2130903921 and 2130903922 near the end recur in attrIdsLowerY and
     * attrIdsLowerMSet0.
     */
    public static final int[] attrIdsLowerW = new int[] {
            2130903078,
            2130903118,
            2130903447,
            2130903494,
            2130903495,
            2130903496,
            2130903497,
            2130903498,
            2130903499,
            2130903500,
            2130903579,
            2130903828,
            2130903900,
            2130903919,
            2130903921,
            2130903922,
            2130903972
    };

    /**
     * Has five entries. The last two, 2130903992 and 2130904000, travel together into many other
     * tables; attrIdsUpperPSet0 holds exactly that pair.
     */
    public static final int[] attrIdsLowerX = new int[] {
            16843072,
            2130903340,
            2130903619,
            2130903992,
            2130904000
    };

    /**
     * Has 24 entries, with three lower-band values at indices 0 to 2. Indices 4 to 12 hold
     * 2130903143 to 2130903152 without 2130903148, which is the only entry of attrIdsLowerSSet1.
     * The first five entries also open attrIdsLowerXSet1 in the same order.
     */
    public static final int[] attrIdsLowerY = new int[] {
            16843039,
            16843040,
            16843840,
            2130903118,
            2130903143,
            2130903144,
            2130903145,
            2130903146,
            2130903147,
            2130903149,
            2130903150,
            2130903151,
            2130903152,
            2130903563,
            2130903758,
            2130903759,
            2130903760,
            2130903919,
            2130903921,
            2130903922,
            2130903926,
            2130903992,
            2130904000,
            2130904004
    };

    /**
     * Holds one entry, so its length is 1 and only index 0 may be read.
     */
    public static final int[] attrIdsLowerZ = new int[] {
            2130903083
    };

    /**
     * Has two upper-band values. 2130903961 and 2130904003 are not adjacent.
     */
    public static final int[] attrIdsUpperA = new int[] {
            2130903961,
            2130904003
    };

    /**
     * Has 13 entries. Two lower-band values come first, then 2130903204 to 2130903210 at indices 2
     * to 7 without 2130903207, which attrIdsUpperJSet0 holds. Indices 8 to 12 are five of the
     * seven values 2130903355 to 2130903361 found in attrIdsLowerWSet1.
     */
    public static final int[] attrIdsUpperB = new int[] {
            16843071,
            16843072,
            2130903204,
            2130903205,
            2130903206,
            2130903208,
            2130903209,
            2130903210,
            2130903355,
            2130903356,
            2130903358,
            2130903359,
            2130903361
    };

    /**
     * Contains a single value and no others.
     */
    public static final int[] attrIdsUpperC = new int[] {
            2130903212
    };

    /**
     * Has four entries. After the lower-band 16843016 come the consecutive values 2130903215,
     * 2130903216 and 2130903217.
     */
    public static final int[] attrIdsUpperD = new int[] {
            16843016,
            2130903215,
            2130903216,
            2130903217
    };

    /**
     * Has 42 entries. Indices 0 to 6 are lower-band and indices 7 to 41 are upper-band, so the
     * first upper-band value, 2130903221, is at index 7.
     */
    public static final int[] attrIdsUpperE = new int[] {
            16842804,
            16842901,
            16842904,
            16842923,
            16843039,
            16843087,
            16843237,
            2130903221,
            2130903222,
            2130903226,
            2130903227,
            2130903230,
            2130903231,
            2130903232,
            2130903234,
            2130903235,
            2130903236,
            2130903237,
            2130903238,
            2130903239,
            2130903240,
            2130903245,
            2130903246,
            2130903247,
            2130903249,
            2130903258,
            2130903259,
            2130903260,
            2130903261,
            2130903262,
            2130903263,
            2130903264,
            2130903463,
            2130903576,
            2130903590,
            2130903594,
            2130903974,
            2130903992,
            2130904000,
            2130904011,
            2130904153,
            2130904163
    };

    /**
     * Has seven upper-band entries. 2130903990 and 2130904024 also appear in attrIdsUpperGSet0.
     */
    public static final int[] attrIdsUpperF = new int[] {
            2130903220,
            2130903241,
            2130903242,
            2130903243,
            2130903990,
            2130904023,
            2130904024
    };

    /**
     * Has three entries: 2130903604, 2130903606 and 2130903607. The missing 2130903605 appears in
     * attrIdsLowerYSet0.
     */
    public static final int[] attrIdsUpperG = new int[] {
            2130903604,
            2130903606,
            2130903607
    };

    /**
     * Holds two upper-band values at indices 0 and 1.
     */
    public static final int[] attrIdsUpperH = new int[] {
            2130903254,
            2130903257
    };

    /**
     * Has three entries. 2130903797 at index 1 is also the lone value of attrIdsLowerNSet1.
     */
    public static final int[] attrIdsUpperI = new int[] {
            2130903255,
            2130903797,
            2130903991
    };

    /**
     * Has 24 upper-band entries. The eight consecutive values 2130903478 to 2130903485 sit at
     * indices 4 to 11.
     */
    public static final int[] attrIdsUpperJ = new int[] {
            2130903269,
            2130903270,
            2130903271,
            2130903362,
            2130903478,
            2130903479,
            2130903480,
            2130903481,
            2130903482,
            2130903483,
            2130903484,
            2130903485,
            2130903493,
            2130903556,
            2130903822,
            2130903980,
            2130903982,
            2130904058,
            2130904193,
            2130904195,
            2130904196,
            2130904203,
            2130904206,
            2130904209
    };

    /**
     * Holds two adjacent values, 2130903668 and 2130903669.
     */
    public static final int[] attrIdsUpperK = new int[] {
            2130903668,
            2130903669
    };

    /**
     * Has five entries, three lower-band then two upper-band. 16843173 at index 0 also opens
     * attrIdsLowerKSet0 and sits at index 2 of attrIdsLowerESet1.
     */
    public static final int[] attrIdsUpperL = new int[] {
            16843173,
            16843551,
            16844359,
            2130903084,
            2130903648
    };

    /**
     * Has four entries. Its first two, 16843015 and 2130903181, are also the first two of
     * attrIdsUpperKSet0.
     */
    public static final int[] attrIdsUpperM = new int[] {
            16843015,
            2130903181,
            2130903191,
            2130903192
    };

    /**
     * Has 110 entries. attrIdsUpperQ repeats them all except the last, 2130904261, and adds
     * 16843189, 16843190 and 2130903410. As a result, 16843551 is at index 13 here but at index 15
     * there. The long run from 2130903670 to 2130903720 leaves out 2130903712, which appears in
     * attrIdsUpperS instead. The run from 2130903525 to 2130903543 leaves out 2130903538.
     */
    public static final int[] attrIdsUpperN = new int[] {
            16842948,
            16842960,
            16842972,
            16842996,
            16842997,
            16842999,
            16843000,
            16843001,
            16843002,
            16843039,
            16843040,
            16843071,
            16843072,
            16843551,
            16843552,
            16843553,
            16843554,
            16843555,
            16843556,
            16843557,
            16843558,
            16843559,
            16843560,
            16843701,
            16843702,
            16843770,
            16843840,
            2130903090,
            2130903138,
            2130903139,
            2130903140,
            2130903214,
            2130903344,
            2130903345,
            2130903426,
            2130903525,
            2130903526,
            2130903527,
            2130903528,
            2130903529,
            2130903530,
            2130903531,
            2130903532,
            2130903533,
            2130903534,
            2130903535,
            2130903536,
            2130903537,
            2130903539,
            2130903540,
            2130903541,
            2130903542,
            2130903543,
            2130903670,
            2130903671,
            2130903672,
            2130903673,
            2130903674,
            2130903675,
            2130903676,
            2130903677,
            2130903678,
            2130903679,
            2130903680,
            2130903681,
            2130903682,
            2130903683,
            2130903684,
            2130903685,
            2130903686,
            2130903687,
            2130903688,
            2130903689,
            2130903690,
            2130903691,
            2130903692,
            2130903693,
            2130903694,
            2130903695,
            2130903696,
            2130903697,
            2130903698,
            2130903699,
            2130903700,
            2130903701,
            2130903702,
            2130903703,
            2130903704,
            2130903705,
            2130903706,
            2130903707,
            2130903708,
            2130903709,
            2130903710,
            2130903711,
            2130903713,
            2130903714,
            2130903715,
            2130903716,
            2130903717,
            2130903718,
            2130903719,
            2130903720,
            2130903873,
            2130903874,
            2130903935,
            2130903943,
            2130904237,
            2130904239,
            2130904261
    };

    /**
     * Has 91 entries, with 14 lower-band values at indices 0 to 13. It shares the 50-value run
     * 2130903670 to 2130903720, without 2130903712, with attrIdsUpperN and attrIdsUpperQ; here
     * that run spans indices 40 to 89. Unlike those tables, it also holds 2130903341, 2130903662
     * and 2130903723, the last at index 90.
     */
    public static final int[] attrIdsUpperO = new int[] {
            16842948,
            16842965,
            16842966,
            16842967,
            16842968,
            16842969,
            16842972,
            16843039,
            16843040,
            16843071,
            16843072,
            16843699,
            16843700,
            16843840,
            2130903138,
            2130903139,
            2130903140,
            2130903214,
            2130903341,
            2130903344,
            2130903345,
            2130903525,
            2130903526,
            2130903527,
            2130903528,
            2130903529,
            2130903530,
            2130903531,
            2130903532,
            2130903533,
            2130903534,
            2130903535,
            2130903536,
            2130903537,
            2130903539,
            2130903540,
            2130903541,
            2130903542,
            2130903543,
            2130903662,
            2130903670,
            2130903671,
            2130903672,
            2130903673,
            2130903674,
            2130903675,
            2130903676,
            2130903677,
            2130903678,
            2130903679,
            2130903680,
            2130903681,
            2130903682,
            2130903683,
            2130903684,
            2130903685,
            2130903686,
            2130903687,
            2130903688,
            2130903689,
            2130903690,
            2130903691,
            2130903692,
            2130903693,
            2130903694,
            2130903695,
            2130903696,
            2130903697,
            2130903698,
            2130903699,
            2130903700,
            2130903701,
            2130903702,
            2130903703,
            2130903704,
            2130903705,
            2130903706,
            2130903707,
            2130903708,
            2130903709,
            2130903710,
            2130903711,
            2130903713,
            2130903714,
            2130903715,
            2130903716,
            2130903717,
            2130903718,
            2130903719,
            2130903720,
            2130903723
    };

    /**
     * Holds two upper-band values.
     */
    public static final int[] attrIdsUpperP = new int[] {
            2130903347,
            2130903947
    };

    /**
     * Has 112 entries, the largest table: the 110 of attrIdsUpperN, plus three, minus one. The
     * additions push later shared values two places further on. For example, 16843551 sits at
     * index 15, and 2130903426 sits one place later here than in attrIdsUpperN.
     */
    public static final int[] attrIdsUpperQ = new int[] {
            16842948,
            16842960,
            16842972,
            16842996,
            16842997,
            16842999,
            16843000,
            16843001,
            16843002,
            16843039,
            16843040,
            16843071,
            16843072,
            16843189,
            16843190,
            16843551,
            16843552,
            16843553,
            16843554,
            16843555,
            16843556,
            16843557,
            16843558,
            16843559,
            16843560,
            16843701,
            16843702,
            16843770,
            16843840,
            2130903090,
            2130903138,
            2130903139,
            2130903140,
            2130903214,
            2130903344,
            2130903345,
            2130903410,
            2130903426,
            2130903525,
            2130903526,
            2130903527,
            2130903528,
            2130903529,
            2130903530,
            2130903531,
            2130903532,
            2130903533,
            2130903534,
            2130903535,
            2130903536,
            2130903537,
            2130903539,
            2130903540,
            2130903541,
            2130903542,
            2130903543,
            2130903670,
            2130903671,
            2130903672,
            2130903673,
            2130903674,
            2130903675,
            2130903676,
            2130903677,
            2130903678,
            2130903679,
            2130903680,
            2130903681,
            2130903682,
            2130903683,
            2130903684,
            2130903685,
            2130903686,
            2130903687,
            2130903688,
            2130903689,
            2130903690,
            2130903691,
            2130903692,
            2130903693,
            2130903694,
            2130903695,
            2130903696,
            2130903697,
            2130903698,
            2130903699,
            2130903700,
            2130903701,
            2130903702,
            2130903703,
            2130903704,
            2130903705,
            2130903706,
            2130903707,
            2130903708,
            2130903709,
            2130903710,
            2130903711,
            2130903713,
            2130903714,
            2130903715,
            2130903716,
            2130903717,
            2130903718,
            2130903719,
            2130903720,
            2130903873,
            2130903874,
            2130903935,
            2130903943,
            2130904237,
            2130904239
    };

    /**
     * Holds two upper-band values, 2130903647 and 2130904056.
     */
    public static final int[] attrIdsUpperR = new int[] {
            2130903647,
            2130904056
    };

    /**
     * Has seven entries. 2130903665 to 2130903667 fill indices 1 to 3. 2130903712 at index 4 is
     * the value skipped by the long runs in attrIdsUpperN, attrIdsUpperO and attrIdsUpperQ.
     */
    public static final int[] attrIdsUpperS = new int[] {
            16842931,
            2130903665,
            2130903666,
            2130903667,
            2130903712,
            2130903721,
            2130903722
    };

    /**
     * Has nine entries. Indices 1 to 8 hold 2130903389 to 2130903397 without 2130903395, which
     * lives in attrIdsLowerA.
     */
    public static final int[] attrIdsUpperT = new int[] {
            2130903098,
            2130903389,
            2130903390,
            2130903391,
            2130903392,
            2130903393,
            2130903394,
            2130903396,
            2130903397
    };

    /**
     * Holds one value, readable only as index 0.
     */
    public static final int[] attrIdsUpperU = new int[] {
            2130903565
    };

    /**
     * Has three upper-band entries. 2130904279 is one below the run that attrIdsUpperHSet0 ends
     * with.
     */
    public static final int[] attrIdsUpperV = new int[] {
            2130903398,
            2130904213,
            2130904279
    };

    /**
     * Has eight upper-band entries. Of these, only 2130903096 and 2130903097 are adjacent.
     */
    public static final int[] attrIdsUpperW = new int[] {
            2130903096,
            2130903097,
            2130903137,
            2130903277,
            2130903431,
            2130903562,
            2130904032,
            2130904165
    };

    /**
     * Holds only 2130903447, the value shared by the most tables. It also appears in
     * attrIdsLowerA, attrIdsLowerK, attrIdsLowerW, attrIdsUpperY and others, each time at a
     * different index.
     */
    public static final int[] attrIdsUpperX = new int[] {
            2130903447
    };

    /**
     * Has seven entries. The adjacent pair 2130903486 and 2130903487 sits at indices 2 and 3.
     */
    public static final int[] attrIdsUpperY = new int[] {
            2130903268,
            2130903447,
            2130903486,
            2130903487,
            2130903576,
            2130904011,
            2130904015
    };

    /**
     * Has two adjacent values. The first, 2130903141, is also the single entry of
     * attrIdsLowerBSet0.
     */
    public static final int[] attrIdsUpperZ = new int[] {
            2130903141,
            2130903142
    };

    /**
     * Has 17 entries, with one lower-band value at index 0. It includes 2130903156 from the run in
     * attrIdsLowerU and the common pair 2130903992 and 2130904000 at indices 13 and 14.
     */
    public static final int[] attrIdsLowerASet0 = new int[] {
            16842766,
            2130903118,
            2130903119,
            2130903156,
            2130903447,
            2130903463,
            2130903501,
            2130903502,
            2130903576,
            2130903588,
            2130903821,
            2130903956,
            2130903974,
            2130903992,
            2130904000,
            2130904011,
            2130904253
    };

    /**
     * Contains one value and no others.
     */
    public static final int[] attrIdsLowerBSet0 = new int[] {
            2130903141
    };

    /**
     * Holds two upper-band values that are not adjacent.
     */
    public static final int[] attrIdsLowerCSet0 = new int[] {
            2130903636,
            2130903732
    };

    /**
     * Holds seven consecutive values, 2130903546 to 2130903552, so index i equals 2130903546 plus
     * i. The next three values, 2130903553 to 2130903555, appear in attrIdsLowerESet0.
     */
    public static final int[] attrIdsLowerDSet0 = new int[] {
            2130903546,
            2130903547,
            2130903548,
            2130903549,
            2130903550,
            2130903551,
            2130903552
    };

    /**
     * Has ten entries, five lower-band at indices 0 to 4. Indices 6 to 8 hold 2130903553 to
     * 2130903555, which continue the run of attrIdsLowerDSet0.
     */
    public static final int[] attrIdsLowerESet0 = new int[] {
            16844082,
            16844083,
            16844095,
            16844143,
            16844144,
            2130903544,
            2130903553,
            2130903554,
            2130903555,
            2130904244
    };

    /**
     * Has three entries, two lower-band values followed by 2130903558.
     */
    public static final int[] attrIdsLowerFSet0 = new int[] {
            16843017,
            16843264,
            2130903558
    };

    /**
     * Holds three lower-band entries. Removing the middle value, 16842960, gives attrIdsLowerHSet0
     * exactly.
     */
    public static final int[] attrIdsLowerGSet0 = new int[] {
            16842755,
            16842960,
            16842961
    };

    /**
     * Has two entries. 16842961 is at index 1 here but at index 2 in attrIdsLowerGSet0, because
     * the middle value is absent.
     */
    public static final int[] attrIdsLowerHSet0 = new int[] {
            16842755,
            16842961
    };

    /**
     * Holds two upper-band values.
     */
    public static final int[] attrIdsLowerISet0 = new int[] {
            2130903564,
            2130903937
    };

    /**
     * Has twelve lower-band entries. 16844048 to 16844051 fill indices 8 to 11, and the next
     * value, 16844052, is index 1 of attrIdsLowerKSet0.
     */
    public static final int[] attrIdsLowerJSet0 = new int[] {
            16843165,
            16843166,
            16843169,
            16843170,
            16843171,
            16843172,
            16843265,
            16843275,
            16844048,
            16844049,
            16844050,
            16844051
    };

    /**
     * Has two lower-band entries, 16843173 and 16844052.
     */
    public static final int[] attrIdsLowerKSet0 = new int[] {
            16843173,
            16844052
    };

    /**
     * Has nine upper-band entries. Only 2130903975 and 2130903976 are adjacent.
     */
    public static final int[] attrIdsLowerLSet0 = new int[] {
            2130903086,
            2130903175,
            2130903363,
            2130903384,
            2130903917,
            2130903975,
            2130903976,
            2130903978,
            2130904263
    };

    /**
     * Has eight entries. 2130903758 to 2130903760 and 2130903919, 2130903921 and 2130903922 also
     * sit in attrIdsLowerY, at indices 14 to 19.
     */
    public static final int[] attrIdsLowerMSet0 = new int[] {
            2130903758,
            2130903759,
            2130903760,
            2130903919,
            2130903921,
            2130903922,
            2130903924,
            2130903926
    };

    /**
     * Has 18 entries, twelve lower-band at indices 0 to 11. It holds 16843552 and 16843553, which
     * attrIdsLowerOSet0 and attrIdsLowerTSet0 lack, so its shared tail begins two indices later
     * than in those tables.
     */
    public static final int[] attrIdsLowerNSet0 = new int[] {
            16843551,
            16843552,
            16843553,
            16843554,
            16843555,
            16843556,
            16843557,
            16843558,
            16843559,
            16843560,
            16843770,
            16843840,
            2130903388,
            2130903561,
            2130903873,
            2130903875,
            2130904237,
            2130904239
    };

    /**
     * Has 20 entries. The first 16 match attrIdsLowerTSet0 one for one. At index 16 this table
     * holds 2130904265 where that table holds 2130904264, and the remaining values run to
     * 2130904268.
     */
    public static final int[] attrIdsLowerOSet0 = new int[] {
            16843551,
            16843554,
            16843555,
            16843556,
            16843557,
            16843558,
            16843559,
            16843560,
            16843770,
            16843840,
            2130903388,
            2130903561,
            2130903873,
            2130903875,
            2130904237,
            2130904239,
            2130904265,
            2130904266,
            2130904267,
            2130904268
    };

    /**
     * Has length zero, so it yields no values.
     */
    public static final int[] attrIdsLowerPSet0 = new int[] {

    };

    /**
     * Also has length zero. It is a distinct object, not a shared instance.
     */
    public static final int[] attrIdsLowerQSet0 = new int[] {

    };

    /**
     * The third empty table in this group. Reading any index throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final int[] attrIdsLowerRSet0 = new int[] {

    };

    /**
     * Has twelve upper-band entries. The consecutive values 2130903938 to 2130903941 fill indices
     * 6 to 9.
     */
    public static final int[] attrIdsLowerSSet0 = new int[] {
            2130903388,
            2130903426,
            2130903561,
            2130903645,
            2130903875,
            2130903935,
            2130903938,
            2130903939,
            2130903940,
            2130903941,
            2130904025,
            2130904237
    };

    /**
     * Has 20 entries. It agrees with attrIdsLowerOSet0 through index 15, then holds 2130904264 to
     * 2130904267 at indices 16 to 19, one lower than that table's tail.
     */
    public static final int[] attrIdsLowerTSet0 = new int[] {
            16843551,
            16843554,
            16843555,
            16843556,
            16843557,
            16843558,
            16843559,
            16843560,
            16843770,
            16843840,
            2130903388,
            2130903561,
            2130903873,
            2130903875,
            2130904237,
            2130904239,
            2130904264,
            2130904265,
            2130904266,
            2130904267
    };

    /**
     * Has ten upper-band entries. The last three, 2130904241 to 2130904243, are consecutive.
     */
    public static final int[] attrIdsLowerUSet0 = new int[] {
            2130903561,
            2130903875,
            2130903876,
            2130903877,
            2130903910,
            2130903912,
            2130903913,
            2130904241,
            2130904242,
            2130904243
    };

    /**
     * Has 68 entries, nine lower-band at indices 0 to 8. Its run 2130903670 to 2130903720 omits
     * both 2130903701 and 2130903712. The value 2130903701 appears in attrIdsLowerMSet1.
     */
    public static final int[] attrIdsLowerVSet0 = new int[] {
            16842948,
            16842996,
            16842997,
            16842999,
            16843000,
            16843001,
            16843002,
            16843701,
            16843702,
            2130903138,
            2130903139,
            2130903140,
            2130903214,
            2130903344,
            2130903345,
            2130903670,
            2130903671,
            2130903672,
            2130903673,
            2130903674,
            2130903675,
            2130903676,
            2130903677,
            2130903678,
            2130903679,
            2130903680,
            2130903681,
            2130903682,
            2130903683,
            2130903684,
            2130903685,
            2130903686,
            2130903687,
            2130903688,
            2130903689,
            2130903690,
            2130903691,
            2130903692,
            2130903693,
            2130903694,
            2130903695,
            2130903696,
            2130903697,
            2130903698,
            2130903699,
            2130903700,
            2130903702,
            2130903703,
            2130903704,
            2130903705,
            2130903706,
            2130903707,
            2130903708,
            2130903709,
            2130903710,
            2130903711,
            2130903713,
            2130903714,
            2130903715,
            2130903716,
            2130903717,
            2130903718,
            2130903719,
            2130903720,
            2130903820,
            2130903825,
            2130903830,
            2130903834
    };

    /**
     * Has nine entries, five lower-band at indices 0 to 4. 16843046 to 16843048 are consecutive.
     */
    public static final int[] attrIdsLowerWSet0 = new int[] {
            16842927,
            16842948,
            16843046,
            16843047,
            16843048,
            2130903415,
            2130903420,
            2130903826,
            2130904009
    };

    /**
     * Holds four lower-band values. 16842931 at index 0 also opens attrIdsLowerB.
     */
    public static final int[] attrIdsLowerXSet0 = new int[] {
            16842931,
            16842996,
            16842997,
            16843137
    };

    /**
     * Has three entries. 2130904232 at index 2 also ends attrIdsUpperASet1.
     */
    public static final int[] attrIdsLowerYSet0 = new int[] {
            2130903601,
            2130903605,
            2130904232
    };

    /**
     * Holds the two consecutive lower-band values 16843436 and 16843437.
     */
    public static final int[] attrIdsLowerZSet0 = new int[] {
            16843436,
            16843437
    };

    /**
     * Has three entries. 2130903598 and 2130903599 are adjacent.
     */
    public static final int[] attrIdsUpperASet0 = new int[] {
            2130903250,
            2130903598,
            2130903599
    };

    /**
     * Has 27 upper-band entries. Indices 2 to 8 hold 2130903197 to 2130903203, and indices 17 to
     * 24 hold 2130904245 to 2130904252. The last value, 2130904283, is the largest in any table.
     */
    public static final int[] attrIdsUpperBSet0 = new int[] {
            2130903087,
            2130903110,
            2130903197,
            2130903198,
            2130903199,
            2130903200,
            2130903201,
            2130903202,
            2130903203,
            2130903657,
            2130903658,
            2130903659,
            2130903660,
            2130903749,
            2130903754,
            2130903755,
            2130903756,
            2130904245,
            2130904246,
            2130904247,
            2130904248,
            2130904249,
            2130904250,
            2130904251,
            2130904252,
            2130904256,
            2130904283
    };

    /**
     * Has five entries, the run 2130903111 to 2130903114 followed by 2130903118.
     */
    public static final int[] attrIdsUpperCSet0 = new int[] {
            2130903111,
            2130903112,
            2130903113,
            2130903114,
            2130903118
    };

    /**
     * Holds six consecutive values, so index i equals 2130903769 plus i, with i from 0 to 5.
     */
    public static final int[] attrIdsUpperDSet0 = new int[] {
            2130903769,
            2130903770,
            2130903771,
            2130903772,
            2130903773,
            2130903774
    };

    /**
     * Has seven entries, two lower-band then five upper-band. 2130904018 to 2130904021 fill
     * indices 3 to 6.
     */
    public static final int[] attrIdsUpperESet0 = new int[] {
            16843296,
            16843916,
            2130903439,
            2130904018,
            2130904019,
            2130904020,
            2130904021
    };

    /**
     * Has 22 entries, six lower-band at indices 0 to 5. 16843191 to 16843194 at indices 1 to 4
     * also open attrIdsUpperISet0.
     */
    public static final int[] attrIdsUpperFSet0 = new int[] {
            16842964,
            16843191,
            16843192,
            16843193,
            16843194,
            16843237,
            2130903118,
            2130903119,
            2130903372,
            2130903447,
            2130903589,
            2130903591,
            2130903592,
            2130903593,
            2130903595,
            2130903596,
            2130903974,
            2130903992,
            2130904000,
            2130904059,
            2130904060,
            2130904208
    };

    /**
     * Has four entries. The last two also occur in attrIdsUpperF.
     */
    public static final int[] attrIdsUpperGSet0 = new int[] {
            16842766,
            2130903219,
            2130903990,
            2130904024
    };

    /**
     * Has eleven entries. 2130903399 to 2130903402 fill indices 2 to 5, and 2130904280 to
     * 2130904282 fill indices 8 to 10.
     */
    public static final int[] attrIdsUpperHSet0 = new int[] {
            16843277,
            2130903118,
            2130903399,
            2130903400,
            2130903401,
            2130903402,
            2130903906,
            2130903963,
            2130904280,
            2130904281,
            2130904282
    };

    /**
     * Has ten entries. The four lower-band values lead here at indices 0 to 3, whereas in
     * attrIdsUpperFSet0 the same values sit at indices 1 to 4.
     */
    public static final int[] attrIdsUpperISet0 = new int[] {
            16843191,
            16843192,
            16843193,
            16843194,
            2130903617,
            2130903629,
            2130903630,
            2130903637,
            2130903638,
            2130903643
    };

    /**
     * Has 13 entries. 2130903207 at index 1 is the value absent from the run in attrIdsUpperB.
     */
    public static final int[] attrIdsUpperJSet0 = new int[] {
            16843237,
            2130903207,
            2130903221,
            2130903223,
            2130903224,
            2130903225,
            2130903226,
            2130903974,
            2130903992,
            2130904000,
            2130904050,
            2130904059,
            2130904060
    };

    /**
     * Has eleven entries. 2130904255 at index 10 also appears in attrIdsUpperOSet0 and
     * attrIdsUpperLSet1.
     */
    public static final int[] attrIdsUpperKSet0 = new int[] {
            16843015,
            2130903181,
            2130903183,
            2130903185,
            2130903186,
            2130903191,
            2130903213,
            2130903228,
            2130903465,
            2130903472,
            2130904255
    };

    /**
     * Holds the adjacent pair 2130904051 and 2130904052.
     */
    public static final int[] attrIdsUpperLSet0 = new int[] {
            2130904051,
            2130904052
    };

    /**
     * Has five entries. 2130903418 and 2130903419 also occur in attrIdsLowerHSet1.
     */
    public static final int[] attrIdsUpperMSet0 = new int[] {
            2130903416,
            2130903418,
            2130903419,
            2130903421,
            2130903656
    };

    /**
     * Holds 13 consecutive values, 2130903879 to 2130903891, so the value at index i is 2130903879
     * plus i.
     */
    public static final int[] attrIdsUpperNSet0 = new int[] {
            2130903879,
            2130903880,
            2130903881,
            2130903882,
            2130903883,
            2130903884,
            2130903885,
            2130903886,
            2130903887,
            2130903888,
            2130903889,
            2130903890,
            2130903891
    };

    /**
     * Has two entries, both also found in attrIdsUpperKSet0.
     */
    public static final int[] attrIdsUpperOSet0 = new int[] {
            2130903191,
            2130904255
    };

    /**
     * Holds exactly the pair 2130903992 and 2130904000, which also appears inside a dozen larger
     * tables.
     */
    public static final int[] attrIdsUpperPSet0 = new int[] {
            2130903992,
            2130904000
    };

    public static final int[] attrIdsUpperQSet0 = new int[] {
            2130904169,
            2130904170,
            2130904171,
            2130904172,
            2130904227,
            2130904228,
            2130904229
    };

    /**
     * Has three entries. It differs from attrIdsUpperSSet0 only at index 0, 16843958 against
     * 16842804.
     */
    public static final int[] attrIdsUpperRSet0 = new int[] {
            16843958,
            16844159,
            2130903731
    };

    /**
     * Has three entries. Indices 1 and 2 match attrIdsUpperRSet0, and index 0 does not.
     */
    public static final int[] attrIdsUpperSSet0 = new int[] {
            16842804,
            16844159,
            2130903731
    };

    /**
     * Holds three upper-band values.
     */
    public static final int[] attrIdsUpperTSet0 = new int[] {
            2130903118,
            2130903256,
            2130903646
    };

    /**
     * Has five upper-band entries. 2130903751 and 2130903753 are not adjacent.
     */
    public static final int[] attrIdsUpperUSet0 = new int[] {
            2130903751,
            2130903753,
            2130903900,
            2130904068,
            2130904194
    };

    /**
     * Has six lower-band entries. All except 16843232 also appear in attrIdsUpperWSet0.
     */
    public static final int[] attrIdsUpperVSet0 = new int[] {
            16842766,
            16842960,
            16843156,
            16843230,
            16843231,
            16843232
    };

    /**
     * Has 23 entries: 13 lower-band at indices 0 to 12 and ten upper-band at 13 to 22. It includes
     * 2130903053, the value missing from the long run in attrIdsLowerS.
     */
    public static final int[] attrIdsUpperWSet0 = new int[] {
            16842754,
            16842766,
            16842960,
            16843014,
            16843156,
            16843230,
            16843231,
            16843233,
            16843234,
            16843235,
            16843236,
            16843237,
            16843375,
            2130903053,
            2130903073,
            2130903075,
            2130903085,
            2130903348,
            2130903595,
            2130903596,
            2130903908,
            2130904007,
            2130904217
    };

    /**
     * Has nine entries. 16843052 to 16843057 fill indices 1 to 6.
     */
    public static final int[] attrIdsUpperXSet0 = new int[] {
            16842926,
            16843052,
            16843053,
            16843054,
            16843055,
            16843056,
            16843057,
            2130903955,
            2130904061
    };

    /**
     * Holds six consecutive values, 2130903835 to 2130903840.
     */
    public static final int[] attrIdsUpperYSet0 = new int[] {
            2130903835,
            2130903836,
            2130903837,
            2130903838,
            2130903839,
            2130903840
    };

    /**
     * Has six upper-band entries. 2130903872 and 2130903874 are not adjacent.
     */
    public static final int[] attrIdsUpperZSet0 = new int[] {
            2130903090,
            2130903426,
            2130903872,
            2130903874,
            2130903935,
            2130904237
    };

    /**
     * Holds two upper-band values, 2130903911 and 2130903914.
     */
    public static final int[] attrIdsLowerASet1 = new int[] {
            2130903911,
            2130903914
    };

    /**
     * Has six upper-band entries. 2130903662 also appears in attrIdsUpperO, and 2130903873 appears
     * in attrIdsUpperN.
     */
    public static final int[] attrIdsLowerBSet1 = new int[] {
            2130903094,
            2130903385,
            2130903662,
            2130903841,
            2130903873,
            2130904012
    };

    /**
     * Has two entries. 2130903663 recurs in attrIdsUpperVSet1.
     */
    public static final int[] attrIdsLowerCSet1 = new int[] {
            2130903403,
            2130903663
    };

    /**
     * Holds three consecutive values, 2130904110 to 2130904112.
     */
    public static final int[] attrIdsLowerDSet1 = new int[] {
            2130904110,
            2130904111,
            2130904112
    };

    /**
     * Has five entries, three lower-band then two upper-band.
     */
    public static final int[] attrIdsLowerESet1 = new int[] {
            16843093,
            16843097,
            16843173,
            2130903757,
            2130903992
    };

    /**
     * Has 16 upper-band entries, starting with 2130903076 and ending with 2130903827.
     */
    public static final int[] attrIdsLowerFSet1 = new int[] {
            2130903076,
            2130903118,
            2130903447,
            2130903615,
            2130903616,
            2130903621,
            2130903622,
            2130903626,
            2130903627,
            2130903628,
            2130903640,
            2130903641,
            2130903642,
            2130903643,
            2130903651,
            2130903827
    };

    /**
     * Has eight upper-band entries. The last two are the frequent pair 2130903992 and 2130904000.
     */
    public static final int[] attrIdsLowerGSet1 = new int[] {
            2130903569,
            2130903624,
            2130903829,
            2130903919,
            2130903924,
            2130903926,
            2130903992,
            2130904000
    };

    /**
     * Has 36 entries, four lower-band at indices 0 to 3. The seven consecutive values 2130903629
     * to 2130903635 occupy indices 17 to 23, and 2130904062 to 2130904065 occupy indices 31 to 34.
     */
    public static final int[] attrIdsLowerHSet1 = new int[] {
            16842931,
            16842964,
            16842973,
            16843039,
            2130903159,
            2130903418,
            2130903419,
            2130903437,
            2130903447,
            2130903569,
            2130903616,
            2130903618,
            2130903620,
            2130903621,
            2130903622,
            2130903623,
            2130903628,
            2130903629,
            2130903630,
            2130903631,
            2130903632,
            2130903633,
            2130903634,
            2130903635,
            2130903639,
            2130903641,
            2130903643,
            2130903644,
            2130903827,
            2130903992,
            2130904000,
            2130904062,
            2130904063,
            2130904064,
            2130904065,
            2130904218
    };

    /**
     * Holds two upper-band values.
     */
    public static final int[] attrIdsLowerISet1 = new int[] {
            2130903253,
            2130904109
    };

    /**
     * Has twelve upper-band entries. 2130903423 to 2130903425 open it, and 2130904219 to
     * 2130904221 close it.
     */
    public static final int[] attrIdsLowerJSet1 = new int[] {
            2130903423,
            2130903424,
            2130903425,
            2130903730,
            2130903816,
            2130903824,
            2130903878,
            2130903904,
            2130903915,
            2130904219,
            2130904220,
            2130904221
    };

    /**
     * Has three entries, two lower-band then one upper-band.
     */
    public static final int[] attrIdsLowerKSet1 = new int[] {
            16843126,
            16843465,
            2130903916
    };

    /**
     * Contains one value. 2130904047 is one below the first entry of attrIdsLowerL.
     */
    public static final int[] attrIdsLowerLSet1 = new int[] {
            2130904047
    };

    /**
     * Has five entries. 2130903701 at index 2 is the value missing from the run in
     * attrIdsLowerVSet0.
     */
    public static final int[] attrIdsLowerMSet1 = new int[] {
            16842972,
            16843551,
            2130903701,
            2130903873,
            2130904261
    };

    /**
     * Holds only 2130903797, which also appears in attrIdsUpperI.
     */
    public static final int[] attrIdsLowerNSet1 = new int[] {
            2130903797
    };

    /**
     * Holds two upper-band values.
     */
    public static final int[] attrIdsLowerOSet1 = new int[] {
            2130903832,
            2130904257
    };

    /**
     * Holds two upper-band values, 2130903918 and 2130903925.
     */
    public static final int[] attrIdsLowerPSet1 = new int[] {
            2130903918,
            2130903925
    };

    /**
     * Has twelve entries, three lower-band at indices 0 to 2. The run 2130903503 to 2130903507
     * fills indices 3 to 7.
     */
    public static final int[] attrIdsLowerQSet1 = new int[] {
            16842948,
            16842987,
            16842993,
            2130903503,
            2130903504,
            2130903505,
            2130903506,
            2130903507,
            2130903664,
            2130903973,
            2130904031,
            2130904038
    };

    /**
     * Contains a single upper-band value.
     */
    public static final int[] attrIdsLowerRSet1 = new int[] {
            2130903610
    };

    /**
     * Holds 2130903148, the one value skipped by the run in attrIdsLowerY.
     */
    public static final int[] attrIdsLowerSSet1 = new int[] {
            2130903148
    };

    /**
     * Has 13 entries, with lower-band values at indices 0 to 2.
     */
    public static final int[] attrIdsLowerTSet1 = new int[] {
            16842804,
            16843087,
            16843088,
            2130903118,
            2130903404,
            2130903406,
            2130903447,
            2130903557,
            2130903577,
            2130903900,
            2130904059,
            2130904060,
            2130904192
    };

    /**
     * Has 29 entries: seven lower-band at indices 0 to 6, then 22 upper-band at indices 7 to 28.
     */
    public static final int[] attrIdsLowerUSet1 = new int[] {
            16842804,
            16842970,
            16843039,
            16843087,
            16843088,
            16843296,
            16843364,
            2130903088,
            2130903089,
            2130903101,
            2130903108,
            2130903118,
            2130903258,
            2130903339,
            2130903405,
            2130903566,
            2130903569,
            2130903577,
            2130903597,
            2130903661,
            2130903959,
            2130903960,
            2130903983,
            2130903984,
            2130903985,
            2130904066,
            2130904075,
            2130904254,
            2130904262
    };

    /**
     * Has ten entries from 2130903367 to 2130903377, without 2130903372. That gap means the index
     * of every value after 2130903371 is one less than its offset from 2130903367.
     */
    public static final int[] attrIdsLowerVSet1 = new int[] {
            2130903367,
            2130903368,
            2130903369,
            2130903370,
            2130903371,
            2130903373,
            2130903374,
            2130903375,
            2130903376,
            2130903377
    };

    /**
     * Has eleven entries. 2130903355 to 2130903361 fill indices 0 to 6, a superset of the five
     * such values in attrIdsUpperB.
     */
    public static final int[] attrIdsLowerWSet1 = new int[] {
            2130903355,
            2130903356,
            2130903357,
            2130903358,
            2130903359,
            2130903360,
            2130903361,
            2130903992,
            2130904000,
            2130904059,
            2130904060
    };

    /**
     * Has eight entries. Indices 0 to 4 equal indices 0 to 4 of attrIdsLowerY.
     */
    public static final int[] attrIdsLowerXSet1 = new int[] {
            16843039,
            16843040,
            16843840,
            2130903118,
            2130903143,
            2130903366,
            2130903992,
            2130904000
    };

    /**
     * Holds three upper-band values.
     */
    public static final int[] attrIdsLowerYSet1 = new int[] {
            2130903188,
            2130903318,
            2130903979
    };

    /**
     * Holds five consecutive values, 2130903893 to 2130903897.
     */
    public static final int[] attrIdsLowerZSet1 = new int[] {
            2130903893,
            2130903894,
            2130903895,
            2130903896,
            2130903897
    };

    /**
     * Has 30 entries, five lower-band at indices 0 to 4. The runs 2130904166 to 2130904168 and
     * 2130904187 to 2130904189 fall within it.
     */
    public static final int[] attrIdsUpperASet1 = new int[] {
            16842766,
            16842788,
            16843078,
            16843486,
            16843487,
            2130903567,
            2130903568,
            2130903649,
            2130903650,
            2130903833,
            2130904166,
            2130904167,
            2130904168,
            2130904173,
            2130904174,
            2130904175,
            2130904179,
            2130904180,
            2130904181,
            2130904182,
            2130904183,
            2130904187,
            2130904188,
            2130904189,
            2130904223,
            2130904224,
            2130904225,
            2130904230,
            2130904231,
            2130904232
    };

    /**
     * Holds three consecutive values. The next value, 2130904030, is the sole entry of
     * attrIdsUpperDSet1.
     */
    public static final int[] attrIdsUpperBSet1 = new int[] {
            2130904027,
            2130904028,
            2130904029
    };

    public static final int[] attrIdsUpperCSet1 = new int[] {
            16843039,
            2130903074,
            2130903091,
            2130903115,
            2130903118,
            2130903119,
            2130903447,
            2130903817,
            2130903992,
            2130904000
    };

    /**
     * Holds only 2130904030.
     */
    public static final int[] attrIdsUpperDSet1 = new int[] {
            2130904030
    };

    /**
     * Has five entries, four lower-band then 2130903950.
     */
    public static final int[] attrIdsUpperESet1 = new int[] {
            16842930,
            16843126,
            16843131,
            16843362,
            2130903950
    };

    /**
     * Has two entries. 2130903346 also opens attrIdsUpperWSet1.
     */
    public static final int[] attrIdsUpperFSet1 = new int[] {
            16842960,
            2130903346
    };

    /**
     * Has the same six values in the same order as attrIdsLowerH. It is built as its own array.
     */
    public static final int[] attrIdsUpperGSet1 = new int[] {
            16843036,
            16843156,
            16843157,
            16843158,
            16843532,
            16843533
    };

    /**
     * Holds only 16843161, which also appears in attrIdsLowerI and attrIdsLowerJ.
     */
    public static final int[] attrIdsUpperHSet1 = new int[] {
            16843161
    };

    /**
     * Contains a single upper-band value.
     */
    public static final int[] attrIdsUpperISet1 = new int[] {
            2130903407
    };

    /**
     * Has four values, each also present in attrIdsLowerR at indices 6, 7, 10 and 13.
     */
    public static final int[] attrIdsUpperJSet1 = new int[] {
            2130903427,
            2130903428,
            2130903432,
            2130903435
    };

    /**
     * Has 14 entries, three lower-band at indices 0 to 2. 2130904176 to 2130904178 fill indices 8
     * to 10.
     */
    public static final int[] attrIdsUpperKSet1 = new int[] {
            16843044,
            16843045,
            16843074,
            2130904013,
            2130904035,
            2130904076,
            2130904077,
            2130904079,
            2130904176,
            2130904177,
            2130904178,
            2130904222,
            2130904234,
            2130904235
    };

    /**
     * Holds only 2130904255, also the last entry of attrIdsUpperKSet0 and attrIdsUpperOSet0.
     */
    public static final int[] attrIdsUpperLSet1 = new int[] {
            2130904255
    };

    /**
     * Holds three lower-band values.
     */
    public static final int[] attrIdsUpperMSet1 = new int[] {
            16842754,
            16842994,
            16843087
    };

    /**
     * Has 27 entries from 2130904080 to 2130904108, without 2130904102 and 2130904105. So index 22
     * holds 2130904103, not 2130904102.
     */
    public static final int[] attrIdsUpperNSet1 = new int[] {
            2130904080,
            2130904081,
            2130904082,
            2130904083,
            2130904084,
            2130904085,
            2130904086,
            2130904087,
            2130904088,
            2130904089,
            2130904090,
            2130904091,
            2130904092,
            2130904093,
            2130904094,
            2130904095,
            2130904096,
            2130904097,
            2130904098,
            2130904099,
            2130904100,
            2130904101,
            2130904103,
            2130904104,
            2130904106,
            2130904107,
            2130904108
    };

    /**
     * Has 16 entries, twelve lower-band at indices 0 to 11. Indices 12 to 15 repeat the last four
     * values of attrIdsLowerR.
     */
    public static final int[] attrIdsUpperOSet1 = new int[] {
            16842901,
            16842902,
            16842903,
            16842904,
            16842906,
            16842907,
            16843105,
            16843106,
            16843107,
            16843108,
            16843692,
            16844165,
            2130903545,
            2130903554,
            2130904113,
            2130904162
    };

    /**
     * Contains one value, readable only at index 0.
     */
    public static final int[] attrIdsUpperPSet1 = new int[] {
            2130904157
    };

    /**
     * Has 74 entries, the largest table of its group; seven lower-band values sit at indices 0 to
     * 6. Indices 7 to 17 hold the eleven consecutive values 2130903164 to 2130903174.
     */
    public static final int[] attrIdsUpperQSet1 = new int[] {
            16842766,
            16842906,
            16843039,
            16843071,
            16843088,
            16843095,
            16843098,
            2130903164,
            2130903165,
            2130903166,
            2130903167,
            2130903168,
            2130903169,
            2130903170,
            2130903171,
            2130903172,
            2130903173,
            2130903174,
            2130903378,
            2130903379,
            2130903380,
            2130903381,
            2130903382,
            2130903383,
            2130903386,
            2130903387,
            2130903453,
            2130903454,
            2130903455,
            2130903456,
            2130903457,
            2130903458,
            2130903459,
            2130903460,
            2130903466,
            2130903467,
            2130903468,
            2130903469,
            2130903470,
            2130903471,
            2130903473,
            2130903474,
            2130903477,
            2130903571,
            2130903572,
            2130903573,
            2130903574,
            2130903580,
            2130903581,
            2130903582,
            2130903583,
            2130903930,
            2130903931,
            2130903932,
            2130903933,
            2130903934,
            2130903944,
            2130903945,
            2130903946,
            2130903952,
            2130903953,
            2130903954,
            2130903992,
            2130904000,
            2130904040,
            2130904041,
            2130904042,
            2130904043,
            2130904044,
            2130904045,
            2130904046,
            2130904072,
            2130904073,
            2130904074
    };

    /**
     * Has three entries. 2130903461 and 2130903462 follow the lower-band 16842804.
     */
    public static final int[] attrIdsUpperRSet1 = new int[] {
            16842804,
            2130903461,
            2130903462
    };

    /**
     * Has 30 entries, two lower-band at indices 0 and 1. It repeats the run 2130903349 to
     * 2130903354 from attrIdsLowerA, at indices 5 to 10 here.
     */
    public static final int[] attrIdsUpperSSet1 = new int[] {
            16842927,
            16843072,
            2130903182,
            2130903266,
            2130903267,
            2130903349,
            2130903350,
            2130903351,
            2130903352,
            2130903353,
            2130903354,
            2130903750,
            2130903752,
            2130903818,
            2130903827,
            2130903898,
            2130903899,
            2130903950,
            2130904067,
            2130904069,
            2130904070,
            2130904193,
            2130904197,
            2130904198,
            2130904199,
            2130904200,
            2130904201,
            2130904202,
            2130904204,
            2130904205
    };

    /**
     * Has nine entries, seven lower-band at indices 0 to 6.
     */
    public static final int[] attrIdsUpperTSet1 = new int[] {
            16842804,
            16842904,
            16842965,
            16842998,
            16843071,
            16843072,
            16843087,
            2130903118,
            2130904010
    };

    /**
     * Holds eleven lower-band values. 16843552 to 16843560 fill indices 0 to 8.
     */
    public static final int[] attrIdsUpperUSet1 = new int[] {
            16843552,
            16843553,
            16843554,
            16843555,
            16843556,
            16843557,
            16843558,
            16843559,
            16843560,
            16843770,
            16843840
    };

    /**
     * Has eleven entries, with one lower-band value at index 0.
     */
    public static final int[] attrIdsUpperVSet1 = new int[] {
            16842960,
            2130903107,
            2130903342,
            2130903343,
            2130903442,
            2130903663,
            2130903870,
            2130903935,
            2130904039,
            2130904236,
            2130904238
    };

    /**
     * Has five entries. 2130903968 to 2130903971 fill indices 1 to 4.
     */
    public static final int[] attrIdsUpperWSet1 = new int[] {
            2130903346,
            2130903968,
            2130903969,
            2130903970,
            2130903971
    };

    /**
     * Has five entries. 16842752 at index 0 is the smallest value in any table.
     */
    public static final int[] attrIdsUpperXSet1 = new int[] {
            16842752,
            16842970,
            2130903920,
            2130903923,
            2130904164
    };

    /**
     * Has three entries, one lower-band value followed by the adjacent 2130903118 and 2130903119.
     */
    public static final int[] attrIdsUpperYSet1 = new int[] {
            16842964,
            2130903118,
            2130903119
    };

    /**
     * Holds only 16842948, which also opens attrIdsUpperN, attrIdsUpperO and attrIdsUpperQ.
     */
    public static final int[] attrIdsUpperZSet1 = new int[] {
            16842948
    };

    /**
     * Holds three lower-band values. 16842994 and 16842995 are adjacent.
     */
    public static final int[] attrIdsLowerASet2 = new int[] {
            16842960,
            16842994,
            16842995
    };

    /**
     * Has four entries. 2130903559 and 2130903560 are adjacent.
     */
    public static final int[] attrIdsLowerBSet2 = new int[] {
            2130903093,
            2130903464,
            2130903559,
            2130903560
    };

    /**
     * Has eleven entries, 2130903193 to 2130903196 at indices 0 to 3 and 2130903762 to 2130903768
     * at indices 4 to 10.
     */
    public static final int[] attrIdsLowerCSet2 = new int[] {
            2130903193,
            2130903194,
            2130903195,
            2130903196,
            2130903762,
            2130903763,
            2130903764,
            2130903765,
            2130903766,
            2130903767,
            2130903768
    };
}
