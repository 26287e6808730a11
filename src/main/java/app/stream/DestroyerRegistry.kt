package app.stream

import app.download.piece.Destroyer
import java.util.concurrent.ConcurrentHashMap

class DestroyerRegistry {
    val destroyers: MutableMap<String, Destroyer> = ConcurrentHashMap<String, Destroyer>()

    // 注册 Destroyer 的方法
    @Synchronized
    fun register(sn: Long, level: Int, destroyer: Destroyer) {
        val key = key(sn, level)
        // A second registration under the same key replaces the old destroyer without destroying
        // it.
        this.destroyers[key] = destroyer // 将 destroyer 添加到 Map 中
    }

    // 检查是否包含某个 Destroyer 的方法
    @Synchronized
    fun contains(sn: Long, level: Int): Boolean {
        return this.destroyers.containsKey(key(sn, level)) // 检查 key 是否存在于 Map 中
    }

    /**
     * For example, level 2 and sn 15 give "2-15".
     */
    fun key(sn: Long, level: Int): String {
        return "" + level + "-" + sn
    }

    // 查找并返回 Destroyer 的方法
    @Synchronized
    fun find(sn: Long, level: Int): Destroyer? {
        val key = key(sn, level)
        return destroyers[key] // 如果不存在，会返回 null
    }

    // 销毁并移除 Destroyer 的方法
    @Synchronized
    fun destroy(sn: Long, level: Int) {
        val key = key(sn, level)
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
