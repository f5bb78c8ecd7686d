package app.res.ids;

/** Ids of the resources of type 0x06; each field is named after its id. */
public abstract class ResourceIds06 {
    public static int id_7f06027d = 2131100285;
    public static int id_7f060396 = 2131100566;
    public static int id_7f060397 = 2131100567;
    public static int id_7f060398 = 2131100568;
}
