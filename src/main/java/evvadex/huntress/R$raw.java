package evvadex.huntress;

/**
 * Each ID packs the package byte 0x7f, the type byte 0x0a and a 16-bit entry index, so 0x7f0a001e
 * is entry 30 of this type. The values have to match the packaged resource table.
 */
public final class R$raw {
    /**
     * Entries run from 0x0000 in name order with no gaps.
     */
    public static final int b1_portal=0x7f0a0000;
    public static final int b1_press=0x7f0a0001;
    public static final int b1_win=0x7f0a0002;
    public static final int b2_reject=0x7f0a0003;
    public static final int cg_bb=0x7f0a0004;
    public static final int cg_bkr1=0x7f0a0005;
    public static final int cg_bkr2=0x7f0a0006;
    public static final int cg_bkr3=0x7f0a0007;
    public static final int cg_bkr7=0x7f0a0008;
    public static final int cg_bkr8=0x7f0a0009;
    public static final int cg_bkr9=0x7f0a000a;
    public static final int cg_ding1=0x7f0a000b;
    public static final int cg_ding2=0x7f0a000c;
    public static final int cg_hammer=0x7f0a000d;
    public static final int cg_hammer_take=0x7f0a000e;
    public static final int cg_kill1=0x7f0a000f;
    public static final int cg_kill2=0x7f0a0010;
    public static final int cg_kill3=0x7f0a0011;
    public static final int cg_mos_collect=0x7f0a0012;
    public static final int cg_timer=0x7f0a0013;
    public static final int menu_btn=0x7f0a0014;
    public static final int menu_down=0x7f0a0015;
    public static final int menu_fly=0x7f0a0016;
    public static final int menu_roll=0x7f0a0017;
    public static final int menu_short_fly=0x7f0a0018;
    public static final int otb_gamestart=0x7f0a0019;
    public static final int otb_map=0x7f0a001a;
    public static final int otb_pyr=0x7f0a001b;
    public static final int s_loose=0x7f0a001c;
    public static final int s_win=0x7f0a001d;
    public static final int transm=0x7f0a001e;
}
