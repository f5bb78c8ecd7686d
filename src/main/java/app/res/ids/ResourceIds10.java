package app.res.ids;

/** Ids of the resources of type 0x10; each field is named after its id. */
public abstract class ResourceIds10 {
    public static int id_7f100005 = 2131755013;
    public static int id_7f100008 = 2131755016;
    public static int id_7f100009 = 2131755017;
    public static int id_7f10000b = 2131755019;
    public static int id_7f10000c = 2131755020;
    public static int id_7f100010 = 2131755024;
}
