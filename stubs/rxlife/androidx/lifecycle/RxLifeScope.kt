// Stand-in for rxlife-coroutine 2.x's extension androidx.lifecycle.rxLifeScope: one RxLifeScope per
// lifecycle, cancelled when the owner is destroyed.
package androidx.lifecycle

import com.rxlife.coroutine.RxLifeScope
import java.util.WeakHashMap

private val scopes = WeakHashMap<Lifecycle, RxLifeScope>()

val LifecycleOwner.rxLifeScope: RxLifeScope
    get() = synchronized(scopes) { scopes.getOrPut(lifecycle) { RxLifeScope(lifecycle) } }
