package il.co.eltevik.lupagroupa;

/**
 * Int id constants in two groups, the upper-case names first. They are static but not final, so
 * they can be reassigned at runtime. The compiler does not treat them as constant expressions, so
 * every read sees the current value rather than a copy taken at compile time.
 */
public final class DimenIds {

    public static int dimenUpperA = 2131165507;
    public static int dimenUpperB = 2131165513;
    public static int dimenUpperC = 2131165514;
    public static int dimenUpperD = 2131165515;
    public static int dimenUpperE = 2131165516;
    public static int dimenUpperF = 2131165517;
    public static int dimenUpperG = 2131165518;
    public static int dimenUpperH = 2131165519;
    public static int dimenUpperI = 2131165520;
    public static int dimenUpperJ = 2131166415;
    public static int dimenUpperK = 2131166416;
    public static int dimenUpperL = 2131166504;
    public static int dimenUpperM = 2131166530;
    public static int dimenA = 2131165269;
    public static int dimenB = 2131165270;
    public static int dimenC = 2131165271;
    public static int dimenD = 2131165272;
    public static int dimenE = 2131165273;
    public static int dimenF = 2131165307;
    public static int dimenG = 2131165308;
    public static int dimenH = 2131165309;
    public static int dimenI = 2131165310;
    public static int dimenJ = 2131165311;
    public static int dimenK = 2131165312;
    public static int dimenL = 2131165313;
    public static int dimenM = 2131165316;
    public static int dimenN = 2131165319;
    public static int dimenO = 2131165324;
    public static int dimenP = 2131165330;
    public static int dimenQ = 2131165356;
    public static int dimenR = 2131165418;
    public static int dimenS = 2131165419;
    public static int dimenT = 2131165462;
    public static int dimenU = 2131165463;
    public static int dimenV = 2131165464;
    public static int dimenW = 2131165466;
    public static int dimenX = 2131165467;
    public static int dimenY = 2131165469;
    public static int dimenZ = 2131165476;
}
