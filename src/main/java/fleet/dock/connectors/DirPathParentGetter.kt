/*
 * Lets a kotlinx.io Path's parent be read as a property reference, casting the untyped receiver to
 * Path first.
 */
package fleet.dock.connectors

import kotlin.jvm.internal.PropertyReference1Impl
import kotlinx.io.files.Path

internal class DirPathParentGetter: PropertyReference1Impl(Path::class.java, "parent", "getParent()Lkotlinx/io/files/Path;", 0) {
    override fun get(receiver: Any?): Any? {
        return (receiver as Path).parent
    }
}
