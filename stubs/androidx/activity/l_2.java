// Stand-in for the shrunk (obfuscated) name under which the code calls
// androidx.activity.EdgeToEdge.enable: l_2.a(activity).
package androidx.activity;

public final class l_2 {

    private l_2() {
    }

    public static void a(ComponentActivity activity) {
        EdgeToEdge.enable(activity);
    }
}
