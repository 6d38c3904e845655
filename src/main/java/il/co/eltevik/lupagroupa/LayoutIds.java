package il.co.eltevik.lupagroupa;

/**
 * Layout ids; each field name is its value in hex. The fields are not final, so they are not
 * compile-time constants.
 */
public final class LayoutIds {
	
	/**
	 * Worked example: 0x7f0d0000 (2131558400) + 0x3c (60) = 2131558460.
	 */
	public static int layout_7f0d003c = 2131558460;
	public static int layout_7f0d009c = 2131558556;
	public static int layout_7f0d015b = 2131558747;
	public static int layout_7f0d003d = 2131558461;
	public static int layout_7f0d009d = 2131558557;
	public static int layout_7f0d015d = 2131558749;
	public static int layout_7f0d003e = 2131558462;
	public static int layout_7f0d009e = 2131558558;
	public static int layout_7f0d015e = 2131558750;
	public static int layout_7f0d003f = 2131558463;
	public static int layout_7f0d009f = 2131558559;
	public static int layout_7f0d015f = 2131558751;
	public static int layout_7f0d0040 = 2131558464;
	public static int layout_7f0d00a0 = 2131558560;
	public static int layout_7f0d0161 = 2131558753;
	public static int layout_7f0d0041 = 2131558465;
	public static int layout_7f0d00a1 = 2131558561;
	public static int layout_7f0d0162 = 2131558754;
	public static int layout_7f0d0042 = 2131558466;
	public static int layout_7f0d00a2 = 2131558562;
	public static int layout_7f0d0163 = 2131558755;
	public static int layout_7f0d0043 = 2131558467;
	public static int layout_7f0d00a3 = 2131558563;
	public static int layout_7f0d0165 = 2131558757;
	public static int layout_7f0d0044 = 2131558468;
	public static int layout_7f0d00a4 = 2131558564;
	public static int layout_7f0d0166 = 2131558758;
	public static int layout_7f0d0045 = 2131558469;
	public static int layout_7f0d00a5 = 2131558565;
	public static int layout_7f0d0167 = 2131558759;
	public static int layout_7f0d0049 = 2131558473;
	public static int layout_7f0d00a7 = 2131558567;
	public static int layout_7f0d0168 = 2131558760;
	public static int layout_7f0d004a = 2131558474;
	public static int layout_7f0d00a8 = 2131558568;
	public static int layout_7f0d0169 = 2131558761;
	public static int layout_7f0d004b = 2131558475;
	public static int layout_7f0d00a9 = 2131558569;
	public static int layout_7f0d016a = 2131558762;
	public static int layout_7f0d004c = 2131558476;
	public static int layout_7f0d00aa = 2131558570;
	public static int layout_7f0d016b = 2131558763;
	public static int layout_7f0d0050 = 2131558480;
	public static int layout_7f0d00ab = 2131558571;
	public static int layout_7f0d016c = 2131558764;
	public static int layout_7f0d0051 = 2131558481;
	public static int layout_7f0d00b1 = 2131558577;
	public static int layout_7f0d016d = 2131558765;
	public static int layout_7f0d0052 = 2131558482;
	public static int layout_7f0d00c3 = 2131558595;
	public static int layout_7f0d016e = 2131558766;
	public static int layout_7f0d0053 = 2131558483;
	public static int layout_7f0d00c4 = 2131558596;
	public static int layout_7f0d0171 = 2131558769;
	public static int layout_7f0d0059 = 2131558489;
	public static int layout_7f0d00c6 = 2131558598;
	public static int layout_7f0d0172 = 2131558770;
	public static int layout_7f0d005a = 2131558490;
	public static int layout_7f0d00c9 = 2131558601;
	public static int layout_7f0d0174 = 2131558772;
	public static int layout_7f0d005b = 2131558491;
	public static int layout_7f0d00e0 = 2131558624;
	public static int layout_7f0d0177 = 2131558775;
	public static int layout_7f0d005c = 2131558492;
	public static int layout_7f0d00e1 = 2131558625;
	public static int layout_7f0d0178 = 2131558776;
	public static int layout_7f0d005d = 2131558493;
	public static int layout_7f0d00e2 = 2131558626;
	public static int layout_7f0d0179 = 2131558777;
	public static int layout_7f0d005e = 2131558494;
	public static int layout_7f0d00e3 = 2131558627;
	public static int layout_7f0d017b = 2131558779;
	public static int layout_7f0d0064 = 2131558500;
	public static int layout_7f0d00e4 = 2131558628;
	public static int layout_7f0d017e = 2131558782;
	public static int layout_7f0d0066 = 2131558502;
	public static int layout_7f0d00e5 = 2131558629;
	/**
	 * The order is not sorted: 0x01c follows 0x0e5. Never rely on position to find an id.
	 */
	public static int layout_7f0d001c = 2131558428;
	public static int layout_7f0d0068 = 2131558504;
	public static int layout_7f0d00e7 = 2131558631;
	public static int layout_7f0d001d = 2131558429;
	public static int layout_7f0d0069 = 2131558505;
	public static int layout_7f0d011b = 2131558683;
	public static int layout_7f0d0021 = 2131558433;
	public static int layout_7f0d006a = 2131558506;
	public static int layout_7f0d011c = 2131558684;
	public static int layout_7f0d0022 = 2131558434;
	public static int layout_7f0d007a = 2131558522;
	public static int layout_7f0d011d = 2131558685;
	public static int layout_7f0d0023 = 2131558435;
	public static int layout_7f0d007b = 2131558523;
	public static int layout_7f0d011e = 2131558686;
	public static int layout_7f0d0024 = 2131558436;
	public static int layout_7f0d007d = 2131558525;
	public static int layout_7f0d0120 = 2131558688;
	public static int layout_7f0d0025 = 2131558437;
	public static int layout_7f0d007e = 2131558526;
	public static int layout_7f0d0121 = 2131558689;
	public static int layout_7f0d0026 = 2131558438;
	public static int layout_7f0d0089 = 2131558537;
	public static int layout_7f0d0122 = 2131558690;
	public static int layout_7f0d0027 = 2131558439;
	public static int layout_7f0d008a = 2131558538;
	public static int layout_7f0d0123 = 2131558691;
	public static int layout_7f0d0028 = 2131558440;
	public static int layout_7f0d008b = 2131558539;
	public static int layout_7f0d0125 = 2131558693;
	public static int layout_7f0d0029 = 2131558441;
	public static int layout_7f0d008c = 2131558540;
	public static int layout_7f0d0126 = 2131558694;
	public static int layout_7f0d002a = 2131558442;
	public static int layout_7f0d008d = 2131558541;
	public static int layout_7f0d0127 = 2131558695;
	public static int layout_7f0d002b = 2131558443;
	public static int layout_7f0d008e = 2131558542;
	public static int layout_7f0d0128 = 2131558696;
	public static int layout_7f0d002c = 2131558444;
	public static int layout_7f0d008f = 2131558543;
	public static int layout_7f0d0129 = 2131558697;
	public static int layout_7f0d002d = 2131558445;
	public static int layout_7f0d0090 = 2131558544;
	public static int layout_7f0d012a = 2131558698;
	public static int layout_7f0d002e = 2131558446;
	public static int layout_7f0d0091 = 2131558545;
	public static int layout_7f0d012b = 2131558699;
	public static int layout_7f0d002f = 2131558447;
	public static int layout_7f0d0092 = 2131558546;
	public static int layout_7f0d012c = 2131558700;
	public static int layout_7f0d0030 = 2131558448;
	public static int layout_7f0d0093 = 2131558547;
	public static int layout_7f0d013b = 2131558715;
	public static int layout_7f0d0031 = 2131558449;
	public static int layout_7f0d0094 = 2131558548;
	public static int layout_7f0d013c = 2131558716;
	public static int layout_7f0d0033 = 2131558451;
	public static int layout_7f0d0095 = 2131558549;
	public static int layout_7f0d013d = 2131558717;
	public static int layout_7f0d0036 = 2131558454;
	public static int layout_7f0d0096 = 2131558550;
	public static int layout_7f0d013e = 2131558718;
	public static int layout_7f0d0037 = 2131558455;
	public static int layout_7f0d0097 = 2131558551;
	public static int layout_7f0d014d = 2131558733;
	public static int layout_7f0d0038 = 2131558456;
	public static int layout_7f0d0098 = 2131558552;
	public static int layout_7f0d0153 = 2131558739;
	public static int layout_7f0d0039 = 2131558457;
	public static int layout_7f0d0099 = 2131558553;
	/**
	 * This one field has a readable name. 2131558740 - 2131558400 = 340 = 0x154, so it would be
	 * entry 0x7f0d0154, between 0x153 and 0x156. TermsOfUseFragment inflates it.
	 */
	public static int fragment_terms_of_use = 2131558740;
	public static int layout_7f0d003a = 2131558458;
	public static int layout_7f0d009a = 2131558554;
	public static int layout_7f0d0156 = 2131558742;
	public static int layout_7f0d003b = 2131558459;
	public static int layout_7f0d009b = 2131558555;
	public static int layout_7f0d015a = 2131558746;
}
