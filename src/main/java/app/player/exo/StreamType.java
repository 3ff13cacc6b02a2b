/*
 * Lists the two stream techs a preparer can pick, each with the lowercase value sent to stats.
 */
package app.player.exo;

enum StreamType {
    DASH("dash"),
    HLSE("hlse");
    private final String value;

    StreamType(String str) {value = str;}

    String getValue() {return value;}
}
