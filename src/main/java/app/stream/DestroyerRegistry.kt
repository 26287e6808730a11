package app.stream

import app.download.piece.Destroyer
import java.util.concurrent.ConcurrentHashMap

class DestroyerRegistry {
    val destroyers: MutableMap<String, Destroyer> = ConcurrentHashMap<String, Destroyer>()

    // 注册 Destroyer 的方法
    @Synchronized
    fun register(rid: Long, type: Int, destroyer: Destroyer) {
        val key = key(rid, type)
        // A second registration under the same key replaces the old destroyer without destroying
        // it.
        this.destroyers[key] = destroyer // 将 destroyer 添加到 Map 中
    }

    // 检查是否包含某个 Destroyer 的方法
    @Synchronized
    fun contains(rid: Long, type: Int): Boolean {
        return this.destroyers.containsKey(key(rid, type)) // 检查 key 是否存在于 Map 中
    }

    /**
     * For example, type 2 and rid 15 give "2-15".
     */
    fun key(rid: Long, type: Int): String {
        return "" + type + "-" + rid
    }

    // 查找并返回 Destroyer 的方法
    @Synchronized
    fun find(rid: Long, type: Int): Destroyer? {
        val key = key(rid, type)
        return destroyers[key] // 如果不存在，会返回 null
    }

    // 销毁并移除 Destroyer 的方法
    @Synchronized
    fun destroy(rid: Long, type: Int) {
        val key = key(rid, type)
        val destroyer = this.destroyers[key]

        // The entry is removed only after destroy returns. An unknown key does nothing.
        if (destroyer != null) {
            // 调用 Destroyer 的 destroy 方法
            destroyer.destroy()

            // 从 destroyers Map 中移除
            destroyers.remove(key)
        }
    }
}
