package app.res.ids;

/** Ids of the resources of type 0x11; each field is named after its id. */
public abstract class ResourceIds11 {
    public static int id_7f110005 = 2131820549;
}
