/*
 * Wraps LocationPlaceholdersKt.locationPlaceholder as one shared Kotlin function-reference object,
 * so any code expecting a two-argument function can call it.
 */
package app.proxy2;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

public final class LocationPlaceholderFunction extends FunctionReferenceImpl implements Function2 {

    /**
     * Arity 2 and the signature string describe the target: two strings in, one string out.
     */
    public static final LocationPlaceholderFunction INSTANCE = new LocationPlaceholderFunction(2, LocationPlaceholdersKt.class, "locationPlaceholder", "locationPlaceholder(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;", 1);

    @Override
    public final Object invoke(Object obj, Object obj2) {
        String str = (String)obj;
        String str2 = (String)obj2;
        // A null argument fails these checks before the target runs; a non-String argument has
        // already failed at the cast above.
        Intrinsics.checkNotNullParameter(str, "p0");
        Intrinsics.checkNotNullParameter(str2, "p1");
        return LocationPlaceholdersKt.locationPlaceholder(str, str2);
    }

    public LocationPlaceholderFunction(int arity, Class<?> owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }
}
