package app.compat;

import kotlin.ExperimentalStdlibApi;
import kotlin.SinceKotlin;

/** Empty method carrying the standard library's experimental API annotations. */
public final class StdlibMarkersKt {

    /**
     * The body is empty, so a call has no effect.
     */
    @ExperimentalStdlibApi
    @SinceKotlin(version = "1.9")
    public static void experimentalStdlibMarker() {
    }
}
