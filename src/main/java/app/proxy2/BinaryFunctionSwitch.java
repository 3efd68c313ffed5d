/*
 * Implements one Kotlin two-argument function, with the body fixed at construction by caseIndex.
 * Depending on the case, it returns a constant string, builds a named thread from a name and a
 * Runnable, or forwards a level and message to VpnTunnelEvents.log under a fixed tag. The last two
 * cases fold coroutine context elements, either into a comma-separated string or into an
 * accumulated context. Each call casts both arguments to the types its case expects, so other
 * argument types fail with ClassCastException.
 */
package app.proxy2;

import io.github.evokelektrique.tunnelforge.VpnTunnelEvents;

import kotlin.Unit;
import kotlin.coroutines.CombinedContext;
import kotlin.coroutines.ContinuationInterceptor;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;

// Several two-argument lambdas merged into one class; caseIndex selects the body.
public final class BinaryFunctionSwitch implements Function2 {
    public final int caseIndex;

    public BinaryFunctionSwitch(int caseIndex) {
        this.caseIndex = caseIndex;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        switch (caseIndex) {
            case 0: {
                return "[REDACTED]";
            }
            case 1: {
                String name = (String) p1;
                Runnable task = (Runnable) p2;
                // The thread is created but not started, and it keeps the default daemon flag,
                // unlike DaemonThreadFactory; cases 1 and 2 behave the same.
                return new Thread(task, name);
            }
            case 2: {
                String name = (String) p1;
                Runnable task = (Runnable) p2;
                return new Thread(task, name);
            }
            case 3: {
                // p1 is unboxed here, so a null level throws NullPointerException before anything
                // is logged.
                int level = (Integer) p1;
                String msg = (String) p2;
                VpnTunnelEvents.log(level, "NativeTunnelSession", msg, "kotlin");
                return Unit.INSTANCE;
            }
            case 4: {
                int level = (Integer) p1;
                String msg = (String) p2;
                VpnTunnelEvents.log(level, "ProxyTunnelService", msg, "kotlin");
                return Unit.INSTANCE;
            }
            case 5: {
                String acc = (String) p1;
                CoroutineContext.Element element = (CoroutineContext.Element) p2;
                // One step of folding a context into text: the first element gives its own text
                // and each later one is appended after ", ", so "" plus A gives "A", then plus B
                // gives "A, B".
                return acc.length() == 0 ? element.toString() : acc + ", " + element;
            }
            default: {
                // Adds an element to the accumulated context, keeping the continuation interceptor last.
                CoroutineContext acc = (CoroutineContext) p1;
                CoroutineContext.Element element = (CoroutineContext.Element) p2;
                CoroutineContext result = element;

                // The element's key is removed from acc first, so an element with the same key is
                // replaced rather than kept twice; if nothing else remains, the result is the
                // element alone.
                CoroutineContext minusKey = acc.minusKey(element.getKey());
                EmptyCoroutineContext empty = EmptyCoroutineContext.INSTANCE;

                if (minusKey != empty) {
                    ContinuationInterceptor.Key key = ContinuationInterceptor.Key;
                    ContinuationInterceptor element2 = (ContinuationInterceptor) minusKey.get(key);
                    if (element2 == null) {
                        result = new CombinedContext(minusKey, element);
                    } else {
                        CoroutineContext minusKey2 = minusKey.minusKey(key);
                        if (minusKey2 == empty) {
                            result = new CombinedContext(result, element2);
                        } else {
                            result = new CombinedContext(new CombinedContext(minusKey2, element), element2);
                        }
                    }
                }
                return result;
            }
        }
    }
}
