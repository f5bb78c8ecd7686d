package app.res.ids;

/** Ids of the resources of type 0x07; each field is named after its id. */
public abstract class ResourceIds07 {
    public static int id_7f070376 = 2131166070;
    public static int id_7f070378 = 2131166072;
}
