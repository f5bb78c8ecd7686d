package app.res.ids;

/** Ids of the resources of type 0x0c; each field is named after its id. */
public abstract class ResourceIds0C {
    public static int id_7f0c0080 = 2131492992;
    public static int id_7f0c0081 = 2131492993;
    public static int id_7f0c0082 = 2131492994;
    public static int id_7f0c0083 = 2131492995;
    public static int id_7f0c0084 = 2131492996;
    public static int id_7f0c0085 = 2131492997;
    public static int id_7f0c0086 = 2131492998;
    public static int id_7f0c0088 = 2131493000;
    public static int id_7f0c00fe = 2131493118;
    public static int id_7f0c0128 = 2131493160;
    public static int id_7f0c0129 = 2131493161;
    public static int id_7f0c01a5 = 2131493285;
}
