/*
 * Declares constants built from one dotted ROOT string, each made by calling r on ROOT or on
 * another constant with a dotted suffix. All of them are fixed when the interface is initialized.
 */
package security.oid;

import b9.u_2;

public interface ObjectIds {
    /**
     * Interface fields are implicitly public static final and initialize in declaration order, so
     * ROOT and ARC_301_3 exist before the constants that call r on them.
     */
    u_2 ROOT = new u_2("1.2.156.10197.1");

    /**
     * Each name repeats the suffix passed to r; for example, ARC_101_1 passes "101.1" to ROOT.
     */
    u_2 ARC_101_1 = ROOT.r("101.1");
    u_2 ARC_101_2 = ROOT.r("101.2");
    u_2 ARC_101_3 = ROOT.r("101.3");
    u_2 ARC_101_4 = ROOT.r("101.4");

    u_2 ARC_102_1 = ROOT.r("102.1");
    u_2 ARC_102_2 = ROOT.r("102.2");
    u_2 ARC_102_3 = ROOT.r("102.3");
    u_2 ARC_102_4 = ROOT.r("102.4");
    u_2 ARC_102_5 = ROOT.r("102.5");
    u_2 ARC_102_6 = ROOT.r("102.6");

    u_2 ARC_103_1 = ROOT.r("103.1");
    u_2 ARC_103_2 = ROOT.r("103.2");
    u_2 ARC_103_3 = ROOT.r("103.3");
    u_2 ARC_103_4 = ROOT.r("103.4");
    u_2 ARC_103_5 = ROOT.r("103.5");
    u_2 ARC_103_6 = ROOT.r("103.6");

    u_2 ARC_104_1 = ROOT.r("104.1");
    u_2 ARC_104_2 = ROOT.r("104.2");
    u_2 ARC_104_3 = ROOT.r("104.3");
    u_2 ARC_104_4 = ROOT.r("104.4");
    u_2 ARC_104_5 = ROOT.r("104.5");
    u_2 ARC_104_6 = ROOT.r("104.6");
    u_2 ARC_104_7 = ROOT.r("104.7");
    u_2 ARC_104_8 = ROOT.r("104.8");
    u_2 ARC_104_9 = ROOT.r("104.9");
    u_2 ARC_104_10 = ROOT.r("104.10");
    u_2 ARC_104_11 = ROOT.r("104.11");
    u_2 ARC_104_12 = ROOT.r("104.12");
    u_2 ARC_104_100 = ROOT.r("104.100");

    u_2 ARC_201 = ROOT.r("201");

    u_2 ARC_301 = ROOT.r("301");
    u_2 ARC_301_1 = ROOT.r("301.1");
    u_2 ARC_301_2 = ROOT.r("301.2");
    u_2 ARC_301_3 = ROOT.r("301.3");
    u_2 ARC_301_101 = ROOT.r("301.101");

    /**
     * From here some constants call r on ARC_301_3 instead of ROOT, so their suffixes are
     * relative; ARC_301_3_2_1 passes "2.1" to ARC_301_3.
     */
    u_2 ARC_301_3_1 = ARC_301_3.r("1");

    u_2 ARC_301_3_2 = ARC_301_3.r("2");
    u_2 ARC_301_3_2_1 = ARC_301_3.r("2.1");
    u_2 ARC_301_3_2_2 = ARC_301_3.r("2.2");
    u_2 ARC_301_3_2_3 = ARC_301_3.r("2.3");
    u_2 ARC_301_3_2_4 = ARC_301_3.r("2.4");
    u_2 ARC_301_3_2_5 = ARC_301_3.r("2.5");
    u_2 ARC_301_3_2_6 = ARC_301_3.r("2.6");
    u_2 ARC_301_3_2_7 = ARC_301_3.r("2.7");
    u_2 ARC_301_3_2_8 = ARC_301_3.r("2.8");
    u_2 ARC_301_3_2_9 = ARC_301_3.r("2.9");
    u_2 ARC_301_3_2_10 = ARC_301_3.r("2.10");
    u_2 ARC_301_3_2_11 = ARC_301_3.r("2.11");

    u_2 ARC_302 = ROOT.r("302");
    u_2 ARC_302_1 = ROOT.r("302.1");
    u_2 ARC_302_2 = ROOT.r("302.2");
    u_2 ARC_302_3 = ROOT.r("302.3");

    u_2 ARC_401 = ROOT.r("401");
    /**
     * Likewise built on ARC_401, passing just "2".
     */
    u_2 ARC_401_2 = ARC_401.r("2");

    u_2 ARC_501 = ROOT.r("501");
    u_2 ARC_502 = ROOT.r("502");
    u_2 ARC_503 = ROOT.r("503");
    u_2 ARC_504 = ROOT.r("504");
    u_2 ARC_505 = ROOT.r("505");
    u_2 ARC_506 = ROOT.r("506");
    u_2 ARC_507 = ROOT.r("507");

    u_2 ARC_520 = ROOT.r("520");
    u_2 ARC_521 = ROOT.r("521");
    u_2 ARC_522 = ROOT.r("522");
}
