// Stand-in for the bank-gateway host framework: resource lookup; returns the default text.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... params) {
        return text;
    }
}
