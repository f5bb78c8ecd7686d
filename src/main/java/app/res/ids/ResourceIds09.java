/*
 * Holds int ids whose top bytes are 0x7f and 0x09, with one static field per id, listed in
 * ascending order. The fields are mutable statics, not compile-time constants, so a switch case
 * cannot use them.
 */
package app.res.ids;

/** Ids of the resources of type 0x09; each field is named after its id. */
public abstract class ResourceIds09 {
    /**
     * The value 2131296430 is 0x7f0900ae, made of 0x7f090000 (2131296256) plus 0xae (174), which
     * matches the name; the same holds for every field here.
     */
    public static int id_7f0900ae = 2131296430;
    public static int id_7f0900c2 = 2131296450;
    public static int id_7f09013d = 2131296573;
    public static int id_7f09013e = 2131296574;
    public static int id_7f090141 = 2131296577;
    public static int id_7f090146 = 2131296582;
    public static int id_7f090213 = 2131296787;
    public static int id_7f090218 = 2131296792;
    public static int id_7f09022b = 2131296811;
    public static int id_7f090477 = 2131297399;
    public static int id_7f0904d8 = 2131297496;
    public static int id_7f0904db = 2131297499;
    public static int id_7f0904de = 2131297502;
    public static int id_7f0904df = 2131297503;
    /**
     * Fields 0x7f09051e through 0x7f090523 form a run of six consecutive ids.
     */
    public static int id_7f09051e = 2131297566;
    public static int id_7f09051f = 2131297567;
    public static int id_7f090520 = 2131297568;
    public static int id_7f090521 = 2131297569;
    public static int id_7f090522 = 2131297570;
    public static int id_7f090523 = 2131297571;
    public static int id_7f090537 = 2131297591;
    public static int id_7f090566 = 2131297638;
    public static int id_7f09056f = 2131297647;
}
