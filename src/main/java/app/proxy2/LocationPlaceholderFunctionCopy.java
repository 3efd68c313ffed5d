/*
 * Holds one shared Function2 object whose invoke forwards two non-null strings to
 * LocationPlaceholdersKt.locationPlaceholder and returns that call's result.
 */
package app.proxy2;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

public final class LocationPlaceholderFunctionCopy extends FunctionReferenceImpl implements Function2 {

    /**
     * The signature string must match the target: two String parameters and a String result.
     */
    public static final LocationPlaceholderFunctionCopy INSTANCE = new LocationPlaceholderFunctionCopy(2, LocationPlaceholdersKt.class, "locationPlaceholder", "locationPlaceholder(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;", 1);

    @Override
    public final Object invoke(Object obj, Object obj2) {
        String str = (String)obj;
        String str2 = (String)obj2;
        // Null arguments are rejected here, and non-String arguments already failed at the casts,
        // so the target only ever receives two strings.
        Intrinsics.checkNotNullParameter(str, "p0");
        Intrinsics.checkNotNullParameter(str2, "p1");
        return LocationPlaceholdersKt.locationPlaceholder(str, str2);
    }

    public LocationPlaceholderFunctionCopy(int arity, Class<?> owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }
}
