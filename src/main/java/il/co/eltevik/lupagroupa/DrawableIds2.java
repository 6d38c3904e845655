package il.co.eltevik.lupagroupa;

/**
 * Resource ids for drawables, one field per entry. Each field name ends in the hex form of its own
 * value, so the name and the number must always be changed together. An id has the standard
 * Android layout 0xPPTTEEEE: the top byte is the package, the next byte is the resource type, and
 * the low 16 bits are the entry. Every field here shares the prefix 0x7f08, so all of them belong
 * to the same package and type. The fields are public static but not final. That means they are
 * not compile-time constants: they cannot be used as switch case labels, they are read at run time
 * rather than inlined, and any code can reassign them.
 */
public final class DrawableIds2 {
	
	/**
	 * Worked example: 0x7f08016c = 0x7f080000 (2131230720) + 0x16c (364) = 2131231084.
	 */
	public static int drawable_7f08016c = 2131231084;
	public static int drawable_7f0801ef = 2131231215;
	public static int drawable_7f08024f = 2131231311;
	public static int drawable_7f08016d = 2131231085;
	public static int drawable_7f0801f0 = 2131231216;
	public static int drawable_7f080250 = 2131231312;
	public static int drawable_7f08016e = 2131231086;
	public static int drawable_7f0801f1 = 2131231217;
	public static int drawable_7f080251 = 2131231313;
	public static int drawable_7f08016f = 2131231087;
	public static int drawable_7f0801f2 = 2131231218;
	public static int drawable_7f080252 = 2131231314;
	public static int drawable_7f080170 = 2131231088;
	public static int drawable_7f0801f3 = 2131231219;
	public static int drawable_7f080253 = 2131231315;
	public static int drawable_7f080171 = 2131231089;
	public static int drawable_7f0801f4 = 2131231220;
	/**
	 * The entry numbers skip here, from 0x253 to 0x26e. No id can be worked out from a neighbour
	 * plus a fixed offset; always use the named field.
	 */
	public static int drawable_7f08026e = 2131231342;
	public static int drawable_7f080172 = 2131231090;
	public static int drawable_7f0801f5 = 2131231221;
	public static int drawable_7f08026f = 2131231343;
	public static int drawable_7f080174 = 2131231092;
	public static int drawable_7f0801f6 = 2131231222;
	public static int drawable_7f080270 = 2131231344;
	public static int drawable_7f080175 = 2131231093;
	public static int drawable_7f0801f7 = 2131231223;
	public static int drawable_7f080271 = 2131231345;
	public static int drawable_7f080183 = 2131231107;
	public static int drawable_7f0801f8 = 2131231224;
	public static int drawable_7f080273 = 2131231347;
	public static int drawable_7f080184 = 2131231108;
	public static int drawable_7f0801f9 = 2131231225;
	public static int drawable_7f080274 = 2131231348;
	public static int drawable_7f080185 = 2131231109;
	public static int drawable_7f0801fa = 2131231226;
	public static int drawable_7f080275 = 2131231349;
	public static int drawable_7f080186 = 2131231110;
	public static int drawable_7f0801fb = 2131231227;
	public static int drawable_7f080282 = 2131231362;
	public static int drawable_7f080187 = 2131231111;
	public static int drawable_7f0801fc = 2131231228;
	public static int drawable_7f080286 = 2131231366;
	public static int drawable_7f080188 = 2131231112;
	public static int drawable_7f0801fd = 2131231229;
	public static int drawable_7f080288 = 2131231368;
	public static int drawable_7f080189 = 2131231113;
	public static int drawable_7f0801fe = 2131231230;
	public static int drawable_7f08028a = 2131231370;
	public static int drawable_7f08018a = 2131231114;
	public static int drawable_7f0801ff = 2131231231;
	public static int drawable_7f08028e = 2131231374;
	public static int drawable_7f08018b = 2131231115;
	public static int drawable_7f080200 = 2131231232;
	public static int drawable_7f08028f = 2131231375;
	public static int drawable_7f080190 = 2131231120;
	public static int drawable_7f080201 = 2131231233;
	public static int drawable_7f080291 = 2131231377;
	public static int drawable_7f08019c = 2131231132;
	public static int drawable_7f080202 = 2131231234;
	public static int drawable_7f080293 = 2131231379;
	public static int drawable_7f0801aa = 2131231146;
	public static int drawable_7f080203 = 2131231235;
	public static int drawable_7f080294 = 2131231380;
	public static int drawable_7f0801ad = 2131231149;
	public static int drawable_7f080204 = 2131231236;
	public static int drawable_7f080296 = 2131231382;
	public static int drawable_7f0801ae = 2131231150;
	public static int drawable_7f080205 = 2131231237;
	public static int drawable_7f08029d = 2131231389;
	public static int drawable_7f0801c2 = 2131231170;
	public static int drawable_7f080206 = 2131231238;
	public static int drawable_7f08029e = 2131231390;
	public static int drawable_7f0801c3 = 2131231171;
	public static int drawable_7f080207 = 2131231239;
	public static int drawable_7f08029f = 2131231391;
	public static int drawable_7f0801c7 = 2131231175;
	public static int drawable_7f080208 = 2131231240;
	public static int drawable_7f0802a0 = 2131231392;
	/**
	 * The declaration order is interleaved, not sorted. Here 0x095 follows 0x2a0, so code that
	 * searches these values must not assume ascending order.
	 */
	public static int drawable_7f080095 = 2131230869;
	public static int drawable_7f0801cb = 2131231179;
	public static int drawable_7f080209 = 2131231241;
	public static int drawable_7f0802a1 = 2131231393;
	public static int drawable_7f08009a = 2131230874;
	public static int drawable_7f0801cc = 2131231180;
	public static int drawable_7f08020a = 2131231242;
	public static int drawable_7f0802a9 = 2131231401;
	public static int drawable_7f08009c = 2131230876;
	public static int drawable_7f0801cf = 2131231183;
	public static int drawable_7f08020b = 2131231243;
	public static int drawable_7f0802ab = 2131231403;
	public static int drawable_7f0800a8 = 2131230888;
	public static int drawable_7f0801d0 = 2131231184;
	public static int drawable_7f08020c = 2131231244;
	public static int drawable_7f0802ac = 2131231404;
	public static int drawable_7f0800e4 = 2131230948;
	public static int drawable_7f0801d3 = 2131231187;
	public static int drawable_7f08020d = 2131231245;
	public static int drawable_7f0802ad = 2131231405;
	public static int drawable_7f0800e5 = 2131230949;
	public static int drawable_7f0801da = 2131231194;
	public static int drawable_7f08020e = 2131231246;
	public static int drawable_7f0802ae = 2131231406;
	public static int drawable_7f0800e6 = 2131230950;
	public static int drawable_7f0801db = 2131231195;
	public static int drawable_7f08020f = 2131231247;
	public static int drawable_7f0802bc = 2131231420;
	public static int drawable_7f0800e7 = 2131230951;
	public static int drawable_7f0801dc = 2131231196;
	public static int drawable_7f080210 = 2131231248;
	public static int drawable_7f0802c5 = 2131231429;
	public static int drawable_7f0800e8 = 2131230952;
	public static int drawable_7f0801dd = 2131231197;
	public static int drawable_7f080211 = 2131231249;
	public static int drawable_7f0802c9 = 2131231433;
	public static int drawable_7f0800e9 = 2131230953;
	public static int drawable_7f0801de = 2131231198;
	public static int drawable_7f080214 = 2131231252;
	public static int drawable_7f0802ca = 2131231434;
	public static int drawable_7f0800ea = 2131230954;
	public static int drawable_7f0801df = 2131231199;
	public static int drawable_7f080215 = 2131231253;
	public static int drawable_7f08030d = 2131231501;
	public static int drawable_7f0800eb = 2131230955;
	public static int drawable_7f0801e0 = 2131231200;
	public static int drawable_7f080217 = 2131231255;
	public static int drawable_7f08030e = 2131231502;
	public static int drawable_7f0800ec = 2131230956;
	public static int drawable_7f0801e1 = 2131231201;
	public static int drawable_7f08021a = 2131231258;
	public static int drawable_7f080311 = 2131231505;
	public static int drawable_7f0800ed = 2131230957;
	public static int drawable_7f0801e2 = 2131231202;
	public static int drawable_7f08021f = 2131231263;
	public static int drawable_7f080319 = 2131231513;
	public static int drawable_7f0800ee = 2131230958;
	public static int drawable_7f0801e3 = 2131231203;
	public static int drawable_7f080226 = 2131231270;
	/**
	 * 0x3ba = 954, so 2131230720 + 954 = 2131231674. The same rule holds for the highest entries.
	 */
	public static int drawable_7f0803ba = 2131231674;
	public static int drawable_7f0800ef = 2131230959;
	public static int drawable_7f0801e4 = 2131231204;
	public static int drawable_7f080228 = 2131231272;
	public static int drawable_7f0803bb = 2131231675;
	public static int drawable_7f0800f1 = 2131230961;
	public static int drawable_7f0801e5 = 2131231205;
	public static int drawable_7f080229 = 2131231273;
	public static int drawable_7f0803bc = 2131231676;
	public static int drawable_7f080148 = 2131231048;
	public static int drawable_7f0801e6 = 2131231206;
	public static int drawable_7f08022a = 2131231274;
	public static int drawable_7f0803bd = 2131231677;
	public static int drawable_7f080149 = 2131231049;
	public static int drawable_7f0801e7 = 2131231207;
	public static int drawable_7f08022f = 2131231279;
	public static int drawable_7f08014a = 2131231050;
	public static int drawable_7f0801e8 = 2131231208;
	public static int drawable_7f080232 = 2131231282;
	public static int drawable_7f08014b = 2131231051;
	public static int drawable_7f0801e9 = 2131231209;
	public static int drawable_7f080233 = 2131231283;
	public static int drawable_7f08014c = 2131231052;
	public static int drawable_7f0801ea = 2131231210;
	public static int drawable_7f08023f = 2131231295;
	public static int drawable_7f08014d = 2131231053;
	public static int drawable_7f0801eb = 2131231211;
	public static int drawable_7f080240 = 2131231296;
	public static int drawable_7f080158 = 2131231064;
	public static int drawable_7f0801ec = 2131231212;
	public static int drawable_7f080244 = 2131231300;
	public static int drawable_7f08015a = 2131231066;
	public static int drawable_7f0801ed = 2131231213;
	public static int drawable_7f080246 = 2131231302;
	public static int drawable_7f080165 = 2131231077;
	public static int drawable_7f0801ee = 2131231214;
	public static int drawable_7f080247 = 2131231303;
	public static int ic_license = R.drawable.ic_license;
}
