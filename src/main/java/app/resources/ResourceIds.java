/*
 * Stores attribute-id arrays alongside int fields that give the position of one attribute within
 * one of those arrays, so code can name a position instead of counting it. The only link between
 * an index field and its array is the shared name prefix; no code here connects them. The same
 * attribute id often appears in several arrays at different positions, so an index is valid only
 * against its own array. If an array changes, every index field with that prefix whose attribute
 * moved must be renumbered to match.
 */
package app.resources;

/**
 * Styleable attribute id arrays and the indices of attributes within them.
 * Each array is named after its attribute count and its first and last
 * attribute id; each index is named after its array and the attribute it
 * points to. Attribute ids are written as hex offsets from 0x01010000
 * (android) or 0x7f040000 (app).
 */
public final class ResourceIds {
   /**
    * Index fields for the 28-entry array declared further down. Fields for different arrays are
    * mixed together in the file, so look one up by prefix, not by where it sits. Worked value:
    * app068 is 0x7f040000 + 0x68 = 2130968576 + 104 = 2130968680. That is the eleventh entry of
    * Attrs28_app048_app5D7, so its zero-based index is 10. None of these fields is final, so they
    * are not compile-time constants, and other classes read whatever value they hold at run time.
    */
   public static int Attrs28_app048_app5D7_app068 = 10;
   /**
    * In Attrs42_android034_app560 the seven android-range ids fill positions 0 to 6, ahead of
    * every app-range id, because each 0x0101xxxx value is numerically lower than each 0x7f04xxxx
    * value in that array. android11F works out to 16842752 + 287 = 16843039, and that value is the
    * fifth entry, which gives index 4. An id with the android prefix and one with the app prefix
    * that share the same hex suffix are still different numbers.
    */
   public static int Attrs42_android034_app560_android11F = 4;
   public static int Attrs33_app109_app596_app10E = 5;
   public static int Attrs17_android00E_app5D0_app2A2 = 9;
   /**
    * app475 (2130968576 + 1141 = 2130969717) sits at position 19 of the 24-entry Attrs24 array.
    * The same id is at position 4 in Attrs6_android00E_app480, 22 in Attrs25_android11F_app48C and
    * 37 in Attrs42_android034_app560. Code must pair this value with the array of the same prefix.
    * Using it against any other array would read a different attribute or run past that array's
    * end.
    */
   public static int Attrs24_android0D4_app595_app475 = 19;
   public static int Attrs11_android107_app5D2_app0A8 = 3;
   public static int Attrs27_app4F2_app50E_app502 = 16;
   /**
    * Worked value: 0x200 = 512, so app200 is 2130968576 + 512 = 2130969088. Counting through
    * Attrs75_android00E_app4EB, positions 34 to 38 hold the consecutive ids for 1FC, 1FD, 1FE, 1FF
    * and 200. app200 therefore lands at 38, and each field from app1FC to app200 is one more than
    * the one before it.
    */
   public static int Attrs75_android00E_app4EB_app200 = 38;
   public static int Attrs28_app048_app5D7_app069 = 11;
   public static int Attrs42_android034_app560_android14F = 5;
   public static int Attrs33_app109_app596_app18D = 6;
   public static int Attrs17_android00E_app5D0_app3AC = 10;
   public static int Attrs24_android0D4_app595_app4D8 = 21;
   public static int Attrs11_android107_app5D2_app0A9 = 4;
   /**
    * With no initializer, Java gives this static int the default 0, which is the first position.
    * That matches the array's name, since the second part of Attrs10_app193_app19D (app193) names
    * its first entry, 2130968979 = 2130968576 + 0x193. The other uninitialized index fields in
    * this class likewise end in the id their array starts with.
    */
   public static int Attrs10_app193_app19D_app193;
   public static int Attrs27_app4F2_app50E_app503 = 17;
   public static int Attrs75_android00E_app4EB_app201 = 39;
   public static int Attrs28_app048_app5D7_app06A = 12;
   public static int Attrs42_android034_app560_android1E5 = 6;
   public static int Attrs33_app109_app596_app211 = 7;
   public static int Attrs17_android00E_app5D0_app43A = 11;
   public static int Attrs24_android0D4_app595_app4D9 = 22;
   public static int Attrs11_android107_app5D2_app0C4 = 6;
   public static int Attrs10_app193_app19D_app194 = 1;
   public static int Attrs27_app4F2_app50E_app504 = 18;
   public static int Attrs75_android00E_app4EB_app203 = 40;
   public static int Attrs28_app048_app5D7_app06B = 13;
   public static int Attrs42_android034_app560_app0CD = 7;
   public static int Attrs33_app109_app596_app212 = 8;
   public static int Attrs17_android00E_app5D0_app45B = 12;
   public static int Attrs24_android0D4_app595_app595 = 23;
   public static int Attrs11_android107_app5D2_app0D4 = 7;
   public static int Attrs10_app193_app19D_app195 = 2;
   public static int Attrs27_app4F2_app50E_app505 = 19;
   public static int Attrs75_android00E_app4EB_app204 = 41;
   public static int Attrs28_app048_app5D7_app06C = 14;
   public static int Attrs42_android034_app560_app0CE = 8;
   public static int Attrs33_app109_app596_app213 = 9;
   public static int Attrs17_android00E_app5D0_app492 = 15;
   public static int Attrs11_android107_app5D2_app1FB = 8;
   public static int Attrs10_app193_app19D_app196 = 3;
   public static int Attrs27_app4F2_app50E_app506 = 20;
   public static int Attrs75_android00E_app4EB_app20C = 42;
   public static int Attrs28_app048_app5D7_app06D = 15;
   public static int Attrs42_android034_app560_app0D2 = 9;
   public static int Attrs33_app109_app596_app214 = 10;
   public static int Attrs17_android00E_app5D0_app5D0 = 16;
   /**
    * Defaults to 0, the position of android00E (16842752 + 14 = 16842766) in
    * Attrs6_android00E_app480. Attrs6_android00E_app480 and Attrs8_android00E_app4AC start with
    * the same two ids, 16842766 and 16843027, so indices 0 and 1 coincide between them. From
    * position 2 onward the two arrays hold different ids.
    */
   public static int Attrs6_android00E_app480_android00E;
   public static int Attrs11_android107_app5D2_app202 = 9;
   public static int Attrs10_app193_app19D_app197 = 4;
   public static int Attrs27_app4F2_app50E_app507 = 21;
   public static int Attrs75_android00E_app4EB_app28B = 43;
   public static int Attrs28_app048_app5D7_app06E = 16;
   public static int Attrs42_android034_app560_app0D3 = 10;
   public static int Attrs33_app109_app596_app215 = 11;
   public static int Attrs6_android00E_app480_android113 = 1;
   public static int Attrs11_android107_app5D2_app5D2 = 10;
   /**
    * Index and hex offset stop moving together at this point. Attrs10_app193_app19D holds the ids
    * for 193 through 197 at positions 0 to 4, but it does not contain 0x198. The id for 199
    * (2130968576 + 409 = 2130968985) is therefore at position 5 rather than 6, and 19A to 19D sit
    * at 6 to 9. Work out an index by counting entries, not by subtracting offsets.
    */
   public static int Attrs10_app193_app19D_app199 = 5;
   public static int Attrs27_app4F2_app50E_app509 = 22;
   public static int Attrs75_android00E_app4EB_app28C = 44;
   public static int Attrs28_app048_app5D7_app06F = 17;
   public static int Attrs42_android034_app560_app0D6 = 11;
   public static int Attrs33_app109_app596_app216 = 12;
   /**
    * Attrs1_app077 has one entry, so 0 is its only valid index. Attrs2_app077_app078 starts with
    * the same id, 2130968695, so its app077 field further down also defaults to 0.
    */
   public static int Attrs1_app077_app077;
   public static int Attrs6_android00E_app480_app0AC = 2;
   public static int Attrs10_app193_app19D_app19A = 6;
   public static int Attrs27_app4F2_app50E_app50A = 23;
   public static int Attrs75_android00E_app4EB_app28D = 45;
   public static int Attrs28_app048_app5D7_app070 = 18;
   public static int Attrs42_android034_app560_app0D7 = 12;
   public static int Attrs33_app109_app596_app217 = 13;
   public static int Attrs6_android00E_app480_app2C3 = 3;
   public static int Attrs10_app193_app19D_app19B = 7;
   public static int Attrs27_app4F2_app50E_app50C = 24;
   public static int Attrs75_android00E_app4EB_app28E = 46;
   public static int Attrs28_app048_app5D7_app2A0 = 19;
   public static int Attrs42_android034_app560_app0D8 = 13;
   public static int Attrs33_app109_app596_app218 = 14;
   public static int Attrs6_android00E_app480_app475 = 4;
   public static int Attrs5_app1C6_app2F6_app1C6;
   public static int Attrs10_app193_app19D_app19C = 8;
   public static int Attrs27_app4F2_app50E_app50D = 25;
   public static int Attrs75_android00E_app4EB_app296 = 47;
   public static int Attrs28_app048_app5D7_app2A1 = 20;
   public static int Attrs42_android034_app560_app0DA = 14;
   public static int Attrs33_app109_app596_app219 = 15;
   /**
    * The last position in a six-entry array. Here the name's third part (app480) and its final
    * attribute are the same id, 2130969728. In the arrays checked here, the index of the attribute
    * the name ends with is one less than the count in the name.
    */
   public static int Attrs6_android00E_app480_app480 = 5;
   public static int Attrs5_app1C6_app2F6_app1C8 = 1;
   public static int Attrs10_app193_app19D_app19D = 9;
   public static int Attrs27_app4F2_app50E_app50E = 26;
   public static int Attrs75_android00E_app4EB_app297 = 48;
   public static int Attrs28_app048_app5D7_app2F4 = 21;
   public static int Attrs42_android034_app560_app0DB = 15;
   public static int Attrs33_app109_app596_app21A = 16;
   /**
    * android109 is 16842752 + 0x109 = 16843017 and is the first entry of Attrs3_android109_app26C.
    * app109 is a different id, 2130968576 + 0x109 = 2130968841, and it starts
    * Attrs33_app109_app596. The android or app prefix decides which base the hex part is added to.
    */
   public static int Attrs3_android109_app26C_android109;
   public static int Attrs5_app1C6_app2F6_app1C9 = 2;
   public static int Attrs75_android00E_app4EB_app298 = 49;
   public static int Attrs28_app048_app5D7_app3A8 = 22;
   public static int Attrs42_android034_app560_app0DC = 16;
   public static int Attrs33_app109_app596_app21B = 17;
   public static int Attrs3_android109_app26C_android200 = 1;
   public static int Attrs8_android00E_app4AC_android00E;
   public static int Attrs5_app1C6_app2F6_app1CB = 3;
   public static int Attrs1_app555_app555;
   public static int Attrs75_android00E_app4EB_app299 = 50;
   public static int Attrs28_app048_app5D7_app3AE = 23;
   public static int Attrs42_android034_app560_app0DD = 17;
   public static int Attrs33_app109_app596_app227 = 18;
   public static int Attrs3_android109_app26C_app26C = 2;
   public static int Attrs8_android00E_app4AC_app0CB = 2;
   /**
    * Two different arrays both have the Attrs8 prefix: Attrs8_android00E_app4AC and
    * Attrs8_android11F_app480. Only the first and last ids in a name tell them apart, so the whole
    * prefix must match. android440 (16842752 + 1088 = 16843840) is at position 2 of the android11F
    * one.
    */
   public static int Attrs8_android11F_app480_android440 = 2;
   public static int Attrs75_android00E_app4EB_app29A = 51;
   public static int Attrs28_app048_app5D7_app402 = 24;
   public static int Attrs42_android034_app560_app0DE = 18;
   public static int Attrs33_app109_app596_app26A = 19;
   public static int Attrs8_android00E_app4AC_app472 = 4;
   public static int Attrs2_app0AF_app5D2_app0AF;
   public static int Attrs8_android11F_app480_app05D = 3;
   /**
    * Defaults to 0. In Attrs75_android00E_app4EB, the first entry 16842766 is android00E.
    * Positions 1 to 6 hold the other android-range ids, and position 7 holds the first app-range
    * id.
    */
   public static int Attrs75_android00E_app4EB_android00E;
   public static int Attrs75_android00E_app4EB_app41B = 52;
   public static int Attrs28_app048_app5D7_app404 = 25;
   public static int Attrs42_android034_app560_app0DF = 19;
   public static int Attrs33_app109_app596_app3AD = 20;
   public static int Attrs8_android00E_app4AC_app4AC = 7;
   public static int Attrs2_app0AF_app5D2_app5D2 = 1;
   public static int Attrs8_android11F_app480_app079 = 4;
   /**
    * 0x9A = 154, so android09A is 16842752 + 154 = 16842906. That is the second entry of
    * Attrs75_android00E_app4EB. The android fields of this array run 09A=1, 11F=2, 13F=3, 150=4,
    * 157=5 and 15A=6, following the ascending order of the ids in the array.
    */
   public static int Attrs75_android00E_app4EB_android09A = 1;
   public static int Attrs75_android00E_app4EB_app41C = 53;
   public static int Attrs28_app048_app5D7_app5D6 = 26;
   public static int Attrs42_android034_app560_app0E0 = 20;
   public static int Attrs33_app109_app596_app462 = 21;
   public static int Attrs8_android11F_app480_app192 = 5;
   public static int Attrs75_android00E_app4EB_android11F = 2;
   public static int Attrs75_android00E_app4EB_app41D = 54;
   public static int Attrs28_app048_app5D7_app5D7 = 27;
   public static int Attrs42_android034_app560_app0E5 = 21;
   public static int Attrs33_app109_app596_app464 = 22;
   /**
    * Attrs11_android20D_app5F9 is a different array from Attrs11_android107_app5D2, even though
    * both have 11 entries. app05D (2130968669) is its second entry, so its index is 1. The same id
    * is at position 3 in Attrs25_android11F_app48C and Attrs8_android11F_app480, and at position 4
    * in Attrs5_app056_app05D.
    */
   public static int Attrs11_android20D_app5F9_app05D = 1;
   public static int Attrs2_app475_app480_app475;
   public static int Attrs8_android11F_app480_app475 = 6;
   public static int Attrs75_android00E_app4EB_android13F = 3;
   public static int Attrs75_android00E_app4EB_app41E = 55;
   public static int Attrs42_android034_app560_app0E6 = 22;
   public static int Attrs33_app109_app596_app4D6 = 23;
   public static int Attrs5_app056_app05D_app056;
   public static int Attrs11_android20D_app5F9_app1B4 = 2;
   public static int Attrs2_app475_app480_app480 = 1;
   public static int Attrs75_android00E_app4EB_android150 = 4;
   public static int Attrs75_android00E_app4EB_app41F = 56;
   public static int Attrs42_android034_app560_app0E7 = 23;
   public static int Attrs33_app109_app596_app4E1 = 24;
   public static int Attrs5_app056_app05D_app057 = 1;
   public static int Attrs11_android20D_app5F9_app1B5 = 3;
   public static int Attrs75_android00E_app4EB_android157 = 5;
   public static int Attrs75_android00E_app4EB_app429 = 57;
   public static int Attrs42_android034_app560_app0E9 = 24;
   public static int Attrs33_app109_app596_app4E3 = 25;
   public static int Attrs5_app056_app05D_app058 = 2;
   public static int Attrs11_android20D_app5F9_app1B6 = 4;
   public static int Attrs2_app1B3_app4D7_app1B3;
   public static int Attrs75_android00E_app4EB_android15A = 6;
   public static int Attrs75_android00E_app4EB_app42A = 58;
   public static int Attrs42_android034_app560_app0FD = 25;
   public static int Attrs33_app109_app596_app585 = 26;
   public static int Attrs5_app056_app05D_app059 = 3;
   public static int Attrs11_android20D_app5F9_app1B7 = 5;
   public static int Attrs2_app1B3_app4D7_app4D7 = 1;
   public static int Attrs10_android11F_app480_android11F;
   public static int Attrs75_android00E_app4EB_app092 = 7;
   public static int Attrs75_android00E_app4EB_app42B = 59;
   /**
    * Defaults to 0. Attrs25_android11F_app48C and Attrs8_android11F_app480 have the same first
    * five ids (11F, 120, 440, 05D, 079). Their fields for those attributes therefore hold equal
    * values, and they differ only from position 5 onward.
    */
   public static int Attrs25_android11F_app48C_android11F;
   public static int Attrs42_android034_app560_app0FE = 26;
   public static int Attrs33_app109_app596_app587 = 27;
   public static int Attrs5_app056_app05D_app05D = 4;
   public static int Attrs11_android20D_app5F9_app445 = 7;
   public static int Attrs10_android11F_app480_app02A = 1;
   public static int Attrs75_android00E_app4EB_app093 = 8;
   public static int Attrs75_android00E_app4EB_app436 = 60;
   public static int Attrs25_android11F_app48C_android120 = 1;
   public static int Attrs42_android034_app560_app0FF = 27;
   public static int Attrs33_app109_app596_app588 = 28;
   public static int Attrs11_android20D_app5F9_app5F7 = 8;
   public static int Attrs10_android11F_app480_app03D = 2;
   public static int Attrs75_android00E_app4EB_app094 = 9;
   public static int Attrs75_android00E_app4EB_app437 = 61;
   public static int Attrs25_android11F_app48C_android440 = 2;
   public static int Attrs42_android034_app560_app100 = 28;
   public static int Attrs33_app109_app596_app58F = 29;
   public static int Attrs11_android20D_app5F9_app5F8 = 9;
   public static int Attrs5_android4B6_app34F_android4B6;
   public static int Attrs10_android11F_app480_app05A = 3;
   public static int Attrs75_android00E_app4EB_app095 = 10;
   public static int Attrs75_android00E_app4EB_app438 = 62;
   public static int Attrs25_android11F_app48C_app05D = 3;
   public static int Attrs42_android034_app560_app101 = 29;
   public static int Attrs33_app109_app596_app590 = 30;
   public static int Attrs7_android220_app4A9_android220;
   public static int Attrs11_android20D_app5F9_app5F9 = 10;
   public static int Attrs5_android4B6_app34F_android570 = 1;
   public static int Attrs10_android11F_app480_app05D = 4;
   public static int Attrs75_android00E_app4EB_app096 = 11;
   /**
    * Worked value: 0x4C2 = 1218, so the id is 2130969794. In Attrs75_android00E_app4EB, positions
    * 61 to 65 are 2130969655, 2130969656, 2130969717, 2130969728 and 2130969794, so the index is
    * 65. The ids at 63 and 64 (app475 and app480) sit between app28E's neighbours and this one.
    * That is why the numbering jumps from app438 = 62 to 65.
    */
   public static int Attrs75_android00E_app4EB_app4C2 = 65;
   public static int Attrs25_android11F_app48C_app079 = 4;
   public static int Attrs42_android034_app560_app102 = 30;
   public static int Attrs33_app109_app596_app593 = 31;
   public static int Attrs7_android220_app4A9_android48C = 1;
   public static int Attrs5_android4B6_app34F_android57F = 2;
   public static int Attrs10_android11F_app480_app05E = 5;
   public static int Attrs75_android00E_app4EB_app097 = 12;
   public static int Attrs75_android00E_app4EB_app4C3 = 66;
   public static int Attrs9_android0D4_app4D5_android0D4;
   public static int Attrs25_android11F_app48C_app07A = 5;
   public static int Attrs42_android034_app560_app103 = 31;
   public static int Attrs33_app109_app596_app596 = 32;
   public static int Attrs7_android220_app4A9_app1E0 = 2;
   public static int Attrs10_android1B7_app2E7_android1B7;
   public static int Attrs5_android4B6_app34F_app268 = 3;
   public static int Attrs10_android11F_app480_app1E8 = 6;
   public static int Attrs75_android00E_app4EB_app098 = 13;
   public static int Attrs75_android00E_app4EB_app4C4 = 67;
   public static int Attrs9_android0D4_app4D5_android48F = 1;
   public static int Attrs25_android11F_app48C_app07B = 6;
   public static int Attrs42_android034_app560_app1FA = 32;
   public static int Attrs7_android220_app4A9_app4A6 = 3;
   public static int Attrs10_android1B7_app2E7_android1B8 = 1;
   public static int Attrs5_android4B6_app34F_app34F = 4;
   public static int Attrs10_android11F_app480_app3A6 = 7;
   public static int Attrs75_android00E_app4EB_app099 = 14;
   public static int Attrs75_android00E_app4EB_app4C5 = 68;
   public static int Attrs9_android0D4_app4D5_android540 = 2;
   public static int Attrs25_android11F_app48C_app07C = 7;
   public static int Attrs42_android034_app560_app290 = 33;
   public static int Attrs2_app2FF_app300_app2FF;
   public static int Attrs7_android220_app4A9_app4A7 = 4;
   public static int Attrs10_android1B7_app2E7_android1B9 = 2;
   public static int Attrs10_android11F_app480_app475 = 8;
   public static int Attrs75_android00E_app4EB_app09A = 15;
   public static int Attrs75_android00E_app4EB_app4C6 = 69;
   public static int Attrs9_android0D4_app4D5_app1E8 = 3;
   public static int Attrs25_android11F_app48C_app07D = 8;
   public static int Attrs42_android034_app560_app2A4 = 34;
   public static int Attrs2_app2FF_app300_app300 = 1;
   public static int Attrs7_android220_app4A9_app4A8 = 5;
   public static int Attrs10_android1B7_app2E7_android1BA = 3;
   public static int Attrs3_android034_app34F_android034;
   public static int Attrs10_android11F_app480_app480 = 9;
   public static int Attrs75_android00E_app4EB_app09B = 16;
   public static int Attrs75_android00E_app4EB_app4C7 = 70;
   public static int Attrs9_android0D4_app4D5_app206 = 4;
   public static int Attrs25_android11F_app48C_app07E = 9;
   public static int Attrs42_android034_app560_app2A9 = 35;
   public static int Attrs7_android220_app4A9_app4A9 = 6;
   public static int Attrs10_android1B7_app2E7_app2CB = 4;
   public static int Attrs3_android034_app34F_android57F = 1;
   public static int Attrs75_android00E_app4EB_app09C = 17;
   public static int Attrs75_android00E_app4EB_app4C8 = 71;
   public static int Attrs9_android0D4_app4D5_app34B = 5;
   public static int Attrs25_android11F_app48C_app080 = 10;
   public static int Attrs42_android034_app560_app45B = 36;
   public static int Attrs10_android1B7_app2E7_app2D9 = 5;
   public static int Attrs3_android034_app34F_app34F = 2;
   public static int Attrs1_app5EC_app5EC;
   public static int Attrs75_android00E_app4EB_app19E = 18;
   public static int Attrs75_android00E_app4EB_app4E9 = 72;
   public static int Attrs9_android0D4_app4D5_app34C = 6;
   public static int Attrs25_android11F_app48C_app081 = 11;
   public static int Attrs42_android034_app560_app475 = 37;
   public static int Attrs7_app108_app4A0_app108;
   public static int Attrs24_android0D4_app595_android0D4;
   public static int Attrs10_android1B7_app2E7_app2DA = 6;
   public static int Attrs75_android00E_app4EB_app19F = 19;
   public static int Attrs75_android00E_app4EB_app4EA = 73;
   public static int Attrs9_android0D4_app4D5_app34D = 7;
   public static int Attrs25_android11F_app48C_app082 = 12;
   /**
    * Worked value: 0x492 = 1170, so the id is 2130969746. The last eight entries of
    * Attrs42_android034_app560 fill positions 34 to 41, and 2130969746 is the sixth of them, which
    * gives 39. Position 38 holds app480 (2130969728), which explains the gap after app475 = 37.
    */
   public static int Attrs42_android034_app560_app492 = 39;
   public static int Attrs7_app108_app4A0_app21D = 2;
   public static int Attrs24_android0D4_app595_android106 = 1;
   public static int Attrs10_android1B7_app2E7_app2E1 = 7;
   public static int Attrs75_android00E_app4EB_app1A0 = 20;
   /**
    * The last valid position of the 75-entry array. The name's final part (app4EB, 2130968576 +
    * 1259 = 2130969835) is the same id as the array's last entry. Any value at or above 75 would
    * be out of range for Attrs75_android00E_app4EB.
    */
   public static int Attrs75_android00E_app4EB_app4EB = 74;
   public static int Attrs9_android0D4_app4D5_app4D5 = 8;
   public static int Attrs25_android11F_app48C_app083 = 13;
   public static int Attrs42_android034_app560_app550 = 40;
   public static int Attrs7_app108_app4A0_app21E = 3;
   public static int Attrs24_android0D4_app595_android1B7 = 2;
   public static int Attrs10_android1B7_app2E7_app2E2 = 8;
   public static int Attrs5_app365_app586_app365;
   public static int Attrs75_android00E_app4EB_app1A1 = 21;
   public static int Attrs25_android11F_app48C_app271 = 14;
   public static int Attrs42_android034_app560_app560 = 41;
   public static int Attrs7_app108_app4A0_app290 = 4;
   public static int Attrs24_android0D4_app595_android1B8 = 3;
   public static int Attrs10_android1B7_app2E7_app2E7 = 9;
   public static int Attrs5_app365_app586_app367 = 1;
   public static int Attrs27_app4F2_app50E_app4F2;
   public static int Attrs75_android00E_app4EB_app1A2 = 22;
   public static int Attrs3_android034_app1F9_android034;
   public static int Attrs25_android11F_app48C_app36A = 15;
   public static int Attrs7_app108_app4A0_app492 = 5;
   public static int Attrs24_android0D4_app595_android1B9 = 4;
   public static int Attrs5_app365_app586_app3FA = 2;
   public static int Attrs27_app4F2_app50E_app4F3 = 1;
   public static int Attrs75_android00E_app4EB_app1A3 = 23;
   public static int Attrs3_android034_app1F9_app1F8 = 1;
   public static int Attrs3_app345_app347_app345;
   public static int Attrs25_android11F_app48C_app36B = 16;
   public static int Attrs7_app108_app4A0_app4A0 = 6;
   public static int Attrs24_android0D4_app595_android1BA = 5;
   public static int Attrs13_android1E5_app4D9_android1E5;
   public static int Attrs5_app365_app586_app4E2 = 3;
   public static int Attrs27_app4F2_app50E_app4F4 = 2;
   public static int Attrs75_android00E_app4EB_app1A6 = 24;
   public static int Attrs3_android034_app1F9_app1F9 = 2;
   public static int Attrs3_app345_app347_app346 = 1;
   public static int Attrs25_android11F_app48C_app36C = 17;
   public static int Attrs24_android0D4_app595_android1E5 = 6;
   public static int Attrs13_android1E5_app4D9_app0B4 = 1;
   public static int Attrs5_app365_app586_app586 = 4;
   public static int Attrs27_app4F2_app50E_app4F5 = 3;
   public static int Attrs75_android00E_app4EB_app1A7 = 25;
   public static int Attrs3_app345_app347_app347 = 2;
   public static int Attrs25_android11F_app48C_app410 = 18;
   public static int Attrs2_app0F9_app0FC_app0F9;
   public static int Attrs2_app077_app078_app077;
   public static int Attrs24_android0D4_app595_app05D = 7;
   public static int Attrs13_android1E5_app4D9_app0CD = 2;
   public static int Attrs27_app4F2_app50E_app4F6 = 4;
   public static int Attrs75_android00E_app4EB_app1EF = 26;
   public static int Attrs25_android11F_app48C_app412 = 19;
   public static int Attrs2_app0F9_app0FC_app0FC = 1;
   public static int Attrs2_app077_app078_app078 = 1;
   public static int Attrs24_android0D4_app595_app05E = 8;
   public static int Attrs13_android1E5_app4D9_app0CF = 3;
   public static int Attrs27_app4F2_app50E_app4F7 = 5;
   public static int Attrs75_android00E_app4EB_app1F0 = 27;
   public static int Attrs28_app048_app5D7_app048;
   public static int Attrs25_android11F_app48C_app413 = 20;
   public static int Attrs24_android0D4_app595_app198 = 9;
   public static int Attrs13_android1E5_app4D9_app0D0 = 4;
   public static int Attrs27_app4F2_app50E_app4F8 = 6;
   public static int Attrs75_android00E_app4EB_app1F1 = 28;
   public static int Attrs28_app048_app5D7_app055 = 1;
   public static int Attrs25_android11F_app48C_app417 = 21;
   public static int Attrs3_app0FA_app473_app0FA;
   public static int Attrs17_android00E_app5D0_android00E;
   public static int Attrs24_android0D4_app595_app1E8 = 10;
   public static int Attrs13_android1E5_app4D9_app0D1 = 5;
   public static int Attrs27_app4F2_app50E_app4F9 = 7;
   public static int Attrs75_android00E_app4EB_app1F2 = 29;
   public static int Attrs28_app048_app5D7_app05F = 2;
   public static int Attrs25_android11F_app48C_app475 = 22;
   public static int Attrs3_app0FA_app473_app38C = 1;
   public static int Attrs17_android00E_app5D0_app05D = 1;
   public static int Attrs24_android0D4_app595_app2A3 = 11;
   public static int Attrs13_android1E5_app4D9_app0D2 = 6;
   public static int Attrs27_app4F2_app50E_app4FA = 8;
   public static int Attrs75_android00E_app4EB_app1F3 = 30;
   public static int Attrs28_app048_app5D7_app060 = 3;
   public static int Attrs25_android11F_app48C_app48C = 24;
   public static int Attrs3_app0FA_app473_app473 = 2;
   public static int Attrs17_android00E_app5D0_app05E = 2;
   public static int Attrs24_android0D4_app595_app2A5 = 12;
   public static int Attrs13_android1E5_app4D9_app45B = 7;
   public static int Attrs1_app38C_app38C;
   public static int Attrs27_app4F2_app50E_app4FB = 9;
   public static int Attrs75_android00E_app4EB_app1F4 = 31;
   public static int Attrs28_app048_app5D7_app061 = 4;
   public static int Attrs17_android00E_app5D0_app089 = 3;
   public static int Attrs24_android0D4_app595_app2A7 = 13;
   /**
    * In Attrs13_android1E5_app4D9, positions 8, 9 and 10 hold app475, app480 and 2130969806
    * (offset 0x4CE). app4D8 (2130969816) therefore comes at 11, and app4D9 at 12 is the last of
    * the 13 entries.
    */
   public static int Attrs13_android1E5_app4D9_app4D8 = 11;
   public static int Attrs27_app4F2_app50E_app4FC = 10;
   public static int Attrs75_android00E_app4EB_app1F5 = 32;
   public static int Attrs28_app048_app5D7_app062 = 5;
   public static int Attrs11_app0B9_app0C3_app0B9;
   public static int Attrs33_app109_app596_app109;
   public static int Attrs17_android00E_app5D0_app1E8 = 4;
   public static int Attrs24_android0D4_app595_app2A8 = 14;
   public static int Attrs13_android1E5_app4D9_app4D9 = 12;
   public static int Attrs27_app4F2_app50E_app4FD = 11;
   public static int Attrs75_android00E_app4EB_app1F6 = 33;
   public static int Attrs28_app048_app5D7_app063 = 6;
   public static int Attrs33_app109_app596_app10A = 1;
   public static int Attrs17_android00E_app5D0_app1FA = 5;
   public static int Attrs24_android0D4_app595_app2AA = 15;
   public static int Attrs27_app4F2_app50E_app4FE = 12;
   public static int Attrs75_android00E_app4EB_app1FC = 34;
   public static int Attrs28_app048_app5D7_app064 = 7;
   public static int Attrs42_android034_app560_android034;
   public static int Attrs33_app109_app596_app10B = 2;
   public static int Attrs17_android00E_app5D0_app22F = 6;
   public static int Attrs24_android0D4_app595_app2AB = 16;
   public static int Attrs11_android107_app5D2_android107;
   public static int Attrs1_app07F_app07F;
   public static int Attrs27_app4F2_app50E_app4FF = 13;
   public static int Attrs75_android00E_app4EB_app1FD = 35;
   public static int Attrs28_app048_app5D7_app066 = 8;
   public static int Attrs42_android034_app560_android095 = 1;
   public static int Attrs33_app109_app596_app10C = 3;
   public static int Attrs17_android00E_app5D0_app230 = 7;
   public static int Attrs24_android0D4_app595_app40C = 17;
   public static int Attrs11_android107_app5D2_app0A4 = 1;
   public static int Attrs27_app4F2_app50E_app500 = 14;
   public static int Attrs75_android00E_app4EB_app1FE = 36;
   public static int Attrs28_app048_app5D7_app067 = 9;
   public static int Attrs42_android034_app560_android0AB = 3;
   public static int Attrs33_app109_app596_app10D = 4;
   public static int Attrs17_android00E_app5D0_app290 = 8;
   public static int Attrs24_android0D4_app595_app45B = 18;
   public static int Attrs11_android107_app5D2_app0A6 = 2;
   public static int Attrs27_app4F2_app50E_app501 = 15;
   public static int Attrs75_android00E_app4EB_app1FF = 37;
   /**
    * Nine ids in ascending order: three android-range ids (0x0D4, 0x48F, 0x540 above 0x01010000),
    * then six app-range ids. The index fields with this prefix number these entries 0 to 8, ending
    * with app4D5 = 2130969813 at position 8.
    */
   public static int[] Attrs9_android0D4_app4D5 = {16842964, 16843919, 16844096, 2130969064, 2130969094, 2130969419,
         2130969420, 2130969421, 2130969813};
   public static int[] Attrs4_app4CC_app4D2 = {2130969804, 2130969805, 2130969809, 2130969810};
   public static int[] Attrs3_app345_app347 = {2130969413, 2130969414, 2130969415};
   /**
    * The array is 28 entries long, matching its name, and runs from 2130968648 (app048) to
    * 2130970071 (app5D7). The ids are not contiguous: offset 0x065 does not appear, and after
    * 0x070 the next is 0x2A0. The Attrs28 index fields account for this by counting entries.
    */
   public static int[] Attrs28_app048_app5D7 = {2130968648, 2130968661, 2130968671, 2130968672, 2130968673, 2130968674,
         2130968675, 2130968676, 2130968678, 2130968679, 2130968680, 2130968681, 2130968682, 2130968683, 2130968684,
         2130968685, 2130968686, 2130968687, 2130968688, 2130969248, 2130969249, 2130969332, 2130969512, 2130969518,
         2130969602, 2130969604, 2130970070, 2130970071};
   /**
    * Sixteen entries, starting with 16843065 (16842752 + 0x139) and ending with 2130970091
    * (2130968576 + 0x5EB). No index fields with this prefix are declared in this class, so a
    * position in it can only be found by counting.
    */
   public static int[] Attrs16_android139_app5EB = {16843065, 2130969231, 2130969273, 2130969276, 2130969281, 2130969529,
         2130969741, 2130969743, 2130970021, 2130970024, 2130970041, 2130970081, 2130970087, 2130970089, 2130970090,
         2130970091};
   public static int[] Attrs17_app030_app452 = {2130968624, 2130968669, 2130969064, 2130969128, 2130969129, 2130969130,
         2130969131, 2130969132, 2130969133, 2130969134, 2130969235, 2130969525, 2130969594, 2130969616, 2130969618,
         2130969619, 2130969682};
   public static int[] Attrs5_android140_app480 = {16843072, 2130968932, 2130969294, 2130969717, 2130969728};
   public static int[] Attrs25_android11F_app48C = {16843039, 16843040, 16843840, 2130968669, 2130968697, 2130968698,
         2130968699, 2130968700, 2130968701, 2130968702, 2130968704, 2130968705, 2130968706, 2130968707, 2130969201,
         2130969450, 2130969451, 2130969452, 2130969616, 2130969618, 2130969619, 2130969623, 2130969717, 2130969728,
         2130969740};
   public static int[] Attrs11_app0B9_app0C3 = {2130968761, 2130968762, 2130968763, 2130968764, 2130968765, 2130968766,
         2130968767, 2130968768, 2130968769, 2130968770, 2130968771};
   /**
    * Forty-two entries across five source lines: 7 android-range ids followed by 35 app-range ids.
    * The Attrs42 index fields number them 0 to 41, ending at app560 (2130969952).
    */
   public static int[] Attrs42_android034_app560 = {16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237,
         2130968781, 2130968782, 2130968786, 2130968787, 2130968790, 2130968791, 2130968792, 2130968794, 2130968795,
         2130968796, 2130968797, 2130968798, 2130968799, 2130968800, 2130968805, 2130968806, 2130968807, 2130968809,
         2130968829, 2130968830, 2130968831, 2130968832, 2130968833, 2130968834, 2130968835, 2130969082, 2130969232,
         2130969252, 2130969257, 2130969691, 2130969717, 2130969728, 2130969746, 2130969936, 2130969952};
   public static int[] Attrs7_app0CC_app4AC = {2130968780, 2130968801, 2130968802, 2130968803, 2130969714, 2130969771,
         2130969772};
   public static int[] Attrs5_app2B8_app2C0 = {2130969272, 2130969275, 2130969277, 2130969279, 2130969280};
   public static int[] Attrs2_app0F9_app0FC = {2130968825, 2130968828};
   public static int[] Attrs3_app0FA_app473 = {2130968826, 2130969484, 2130969715};
   public static int[] Attrs33_app109_app596 = {2130968841, 2130968842, 2130968843, 2130968844, 2130968845, 2130968846,
         2130968973, 2130969105, 2130969106, 2130969107, 2130969108, 2130969109, 2130969110, 2130969111, 2130969112,
         2130969113, 2130969114, 2130969115, 2130969127, 2130969194, 2130969517, 2130969698, 2130969700, 2130969814,
         2130969825, 2130969827, 2130969989, 2130969991, 2130969992, 2130969999, 2130970000, 2130970003, 2130970006};
   public static int[] Attrs2_app2FF_app300 = {2130969343, 2130969344};
   public static int[] Attrs3_app05D_app417 = {2130968669, 2130969616, 2130969623};
   public static int[] Attrs7_app108_app4A0 = {2130968840, 2130969064, 2130969117, 2130969118, 2130969232, 2130969746,
         2130969760};
   public static int[] Attrs2_app077_app078 = {2130968695, 2130968696};
   /**
    * One of three 17-entry arrays; the others are Attrs17_app030_app452 and
    * Attrs17_android034_app584. The fields for this one run from android00E at 0 to app5D0
    * (2130970064) at 16. Between app45B at 12 and app492 at 15, positions 13 and 14 hold app475
    * and app480.
    */
   public static int[] Attrs17_android00E_app5D0 = {16842766, 2130968669, 2130968670, 2130968713, 2130969064, 2130969082,
         2130969135, 2130969136, 2130969232, 2130969250, 2130969516, 2130969658, 2130969691, 2130969717, 2130969728,
         2130969746, 2130970064};
   public static int[] Attrs1_app077 = {2130968695};
   public static int[] Attrs5_app05D_app36C = {2130968669, 2130969448, 2130969450, 2130969451, 2130969452};
   public static int[] Attrs2_app29D_app350 = {2130969245, 2130969424};
   /**
    * 16843017 and 16843264 are android-range ids (offsets 0x109 and 0x200), and 2130969196 is
    * app26C. The index fields give them positions 0, 1 and 2 in that order.
    */
   public static int[] Attrs3_android109_app26C = {16843017, 16843264, 2130969196};
   public static int[] Attrs9_app368_app417 = {2130969448, 2130969450, 2130969451, 2130969452, 2130969616, 2130969618,
         2130969619, 2130969621, 2130969623};
   public static int[] Attrs5_app2B7_app5B8 = {2130969271, 2130969278, 2130970037, 2130970039, 2130970040};
   public static int[] Attrs5_app16C_app2C0 = {2130968940, 2130968941, 2130968956, 2130969276, 2130969280};
   public static int[] Attrs5_app056_app05D = {2130968662, 2130968663, 2130968664, 2130968665, 2130968669};
   public static int[] Attrs6_app36D_app372 = {2130969453, 2130969454, 2130969455, 2130969456, 2130969457, 2130969458};
   public static int[] Attrs7_android220_app4A9 = {16843296, 16843916, 2130969056, 2130969766, 2130969767, 2130969768,
         2130969769};
   /**
    * Twenty-four entries: seven android-range ids, then app-range ids from 05D up to 595. app4D8
    * is at 21 and app4D9 at 22 because app475 and app480 take positions 19 and 20.
    */
   public static int[] Attrs24_android0D4_app595 = {16842964, 16843014, 16843191, 16843192, 16843193, 16843194, 16843237,
         2130968669, 2130968670, 2130968984, 2130969064, 2130969251, 2130969253, 2130969255, 2130969256, 2130969258,
         2130969259, 2130969612, 2130969691, 2130969717, 2130969728, 2130969816, 2130969817, 2130970005};
   public static int[] Attrs6_android00E_app480 = {16842766, 16843027, 2130968748, 2130969283, 2130969717, 2130969728};
   /**
    * Shares its first two ids and its 2C3, 475 and 480 entries with Attrs6_android00E_app480.
    * Because 0CB and 472 are added, app2C3 is at position 3 here and also 3 there, while app475
    * moves from 4 to 5.
    */
   public static int[] Attrs8_android00E_app4AC = {16842766, 16843027, 2130968779, 2130969283, 2130969714, 2130969717,
         2130969728, 2130969772};
   public static int[] Attrs11_android20D_app5F9 = {16843277, 2130968669, 2130969012, 2130969013, 2130969014, 2130969015,
         2130969600, 2130969669, 2130970103, 2130970104, 2130970105};
   public static int[] Attrs10_android1B7_app2E7 = {16843191, 16843192, 16843193, 16843194, 2130969291, 2130969305,
         2130969306, 2130969313, 2130969314, 2130969319};
   public static int[] Attrs13_android1E5_app4D9 = {16843237, 2130968756, 2130968781, 2130968783, 2130968784, 2130968785,
         2130968786, 2130969691, 2130969717, 2130969728, 2130969806, 2130969816, 2130969817};
   public static int[] Attrs11_android107_app5D2 = {16843015, 2130968740, 2130968742, 2130968744, 2130968745, 2130968751,
         2130968772, 2130968788, 2130969083, 2130969090, 2130970066};
   public static int[] Attrs2_app4CF_app4D0 = {2130969807, 2130969808};
   public static int[] Attrs5_app1C6_app2F6 = {2130969030, 2130969032, 2130969033, 2130969035, 2130969334};
   public static int[] Attrs2_app0AF_app5D2 = {2130968751, 2130970066};
   public static int[] Attrs2_app475_app480 = {2130969717, 2130969728};
   public static int[] Attrs2_app1B3_app4D7 = {2130969011, 2130969815};
   public static int[] Attrs7_app56A_app5AC = {2130969962, 2130969963, 2130969964, 2130969965, 2130970026, 2130970027,
         2130970028};
   /**
    * The last two ids, 16844159 (android57F) and 2130969423 (app34F), also end
    * Attrs3_android034_app34F. Here they are at positions 2 and 4, and there at 1 and 2. Each
    * index must be taken from the field whose prefix names the array being read.
    */
   public static int[] Attrs5_android4B6_app34F = {16843958, 16844144, 16844159, 2130969192, 2130969423};
   public static int[] Attrs3_android034_app34F = {16842804, 16844159, 2130969423};
   public static int[] Attrs3_app05D_app2EB = {2130968669, 2130968827, 2130969323};
   public static int[] Attrs5_app365_app586 = {2130969445, 2130969447, 2130969594, 2130969826, 2130969990};
   public static int[] Attrs12_android155_app475 = {16843093, 16843097, 16843173, 2130969095, 2130969096, 2130969097,
         2130969098, 2130969099, 2130969102, 2130969116, 2130969449, 2130969717};
   public static int[] Attrs24_app02C_app3B4 = {2130968620, 2130968669, 2130969064, 2130969246, 2130969247, 2130969254,
         2130969289, 2130969290, 2130969292, 2130969295, 2130969297, 2130969298, 2130969302, 2130969303, 2130969304,
         2130969316, 2130969317, 2130969318, 2130969319, 2130969327, 2130969328, 2130969331, 2130969522, 2130969524};
   public static int[] Attrs18_app107_app4DF = {2130968839, 2130968965, 2130969094, 2130969101, 2130969103, 2130969104,
         2130969224, 2130969225, 2130969300, 2130969312, 2130969526, 2130969616, 2130969621, 2130969623, 2130969701,
         2130969717, 2130969728, 2130969823};
   /**
    * Thirty-eight entries, from 16842931 (android offset 0xB3) to 2130970015 (app offset 0x59F).
    * No index fields with this prefix are declared in this class.
    */
   public static int[] Attrs38_android0B3_app59F = {16842931, 16842964, 16842973, 16843039, 2130968717, 2130969032,
         2130969033, 2130969054, 2130969064, 2130969079, 2130969224, 2130969290, 2130969293, 2130969296, 2130969297,
         2130969298, 2130969299, 2130969304, 2130969305, 2130969306, 2130969307, 2130969308, 2130969309, 2130969310,
         2130969311, 2130969315, 2130969317, 2130969319, 2130969320, 2130969524, 2130969717, 2130969728, 2130969801,
         2130969819, 2130969820, 2130969821, 2130969822, 2130970015};
   public static int[] Attrs1_app38C = {2130969484};
   public static int[] Attrs2_app3BA_app5D5 = {2130969530, 2130970069};
   public static int[] Attrs1_app2C4 = {2130969284};
   public static int[] Attrs1_app07F = {2130968703};
   public static int[] Attrs17_android034_app584 = {16842804, 16843039, 16843087, 16843088, 2130968669, 2130969017,
         2130969019, 2130969064, 2130969195, 2130969233, 2130969419, 2130969420, 2130969594, 2130969816, 2130969817,
         2130969933, 2130969988};
   public static int[] Attrs29_android034_app5DE = {16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364,
         2130968634, 2130968635, 2130968651, 2130968659, 2130968669, 2130968829, 2130968931, 2130969018, 2130969202,
         2130969224, 2130969233, 2130969260, 2130969335, 2130969665, 2130969666, 2130969707, 2130969708, 2130969709,
         2130969824, 2130969836, 2130970065, 2130970078};
   /**
    * Ten app-range ids running from offset 0x193 to 0x19D, with 0x198 left out. This is why the
    * index of app199 is 5.
    */
   public static int[] Attrs10_app193_app19D = {2130968979, 2130968980, 2130968981, 2130968982, 2130968983, 2130968985,
         2130968986, 2130968987, 2130968988, 2130968989};
   public static int[] Attrs11_app186_app4D9 = {2130968966, 2130968967, 2130968968, 2130968969, 2130968970, 2130968971,
         2130968972, 2130969717, 2130969728, 2130969816, 2130969817};
   public static int[] Attrs8_android11F_app480 = {16843039, 16843040, 16843840, 2130968669, 2130968697, 2130968978,
         2130969717, 2130969728};
   public static int[] Attrs41_android00E_app5B8 = {16842766, 16842788, 16842948, 16843078, 16843486, 16843487,
         2130968773, 2130969222, 2130969223, 2130969326, 2130969329, 2130969531, 2130969959, 2130969960, 2130969961,
         2130969966, 2130969967, 2130969968, 2130969972, 2130969973, 2130969974, 2130969975, 2130969976, 2130969980,
         2130969981, 2130969982, 2130969983, 2130970021, 2130970022, 2130970023, 2130970025, 2130970029, 2130970030,
         2130970031, 2130970032, 2130970033, 2130970034, 2130970035, 2130970036, 2130970038, 2130970040};
   public static int[] Attrs3_app4AF_app4B1 = {2130969775, 2130969776, 2130969777};
   public static int[] Attrs10_android11F_app480 = {16843039, 2130968618, 2130968637, 2130968666, 2130968669, 2130968670,
         2130969064, 2130969510, 2130969717, 2130969728};
   public static int[] Attrs1_app5EC = {2130970092};
   public static int[] Attrs1_app5D2 = {2130970066};
   public static int[] Attrs3_android002_android14F = {16842754, 16842994, 16843087};
   /**
    * Twenty-seven ids from 2130969842 (app4F2) to 2130969870 (app50E). 0x508 and 0x50B are not
    * among them, so positions run 507=21, 509=22 and 50A=23, 50C=24.
    */
   public static int[] Attrs27_app4F2_app50E = {2130969842, 2130969843, 2130969844, 2130969845, 2130969846, 2130969847,
         2130969848, 2130969849, 2130969850, 2130969851, 2130969852, 2130969853, 2130969854, 2130969855, 2130969856,
         2130969857, 2130969858, 2130969859, 2130969860, 2130969861, 2130969862, 2130969863, 2130969865, 2130969866,
         2130969868, 2130969869, 2130969870};
   public static int[] Attrs1_app555 = {2130969941};
   /**
    * The largest array here, with 75 entries over nine lines. Line-by-line positions are 0–6,
    * 7–15, 16–24, 25–33, 34–42, 43–51, 52–60, 61–69 and 70–74. These ranges make it quick to check
    * any Attrs75 index field against its entry.
    */
   public static int[] Attrs75_android00E_app4EB = {16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098,
         2130968722, 2130968723, 2130968724, 2130968725, 2130968726, 2130968727, 2130968728, 2130968729, 2130968730,
         2130968731, 2130968732, 2130968990, 2130968991, 2130968992, 2130968993, 2130968994, 2130968995, 2130968998,
         2130968999, 2130969071, 2130969072, 2130969073, 2130969074, 2130969075, 2130969076, 2130969077, 2130969078,
         2130969084, 2130969085, 2130969086, 2130969087, 2130969088, 2130969089, 2130969091, 2130969092, 2130969100,
         2130969227, 2130969228, 2130969229, 2130969230, 2130969238, 2130969239, 2130969240, 2130969241, 2130969242,
         2130969627, 2130969628, 2130969629, 2130969630, 2130969631, 2130969641, 2130969642, 2130969643, 2130969654,
         2130969655, 2130969656, 2130969717, 2130969728, 2130969794, 2130969795, 2130969796, 2130969797, 2130969798,
         2130969799, 2130969800, 2130969833, 2130969834, 2130969835};
   /**
    * Starts with 16842804 (android034), followed by app1F8 and app1F9. The index fields give
    * app1F8 position 1 and app1F9 position 2.
    */
   public static int[] Attrs3_android034_app1F9 = {16842804, 2130969080, 2130969081};
   /**
    * A second nine-entry array, separate from Attrs9_android0D4_app4D5. It runs from 16842804
    * (android034) to 2130969745 (2130968576 + 0x491). No index fields with this prefix are
    * declared in this class.
    */
   public static int[] Attrs9_android034_app491 = {16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087,
         2130968669, 2130969745};
}
