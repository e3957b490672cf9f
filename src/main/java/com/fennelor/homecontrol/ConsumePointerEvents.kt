package com.fennelor.homecontrol

import androidx.compose.ui.input.pointer.PointerInputScope

/** Consume every pointer event, for as long as the pointer input runs.
 *  `Modifier.pointerInput`'s builder is typed `suspend PointerInputScope.() -> Unit`,
 *  so the object spells out the `invoke`. */
internal class ConsumePointerEvents : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(scope: PointerInputScope) {
        // This loop never ends by itself and stops only when the pointer input is cancelled.
        scope.awaitPointerEventScope { while (true) awaitPointerEvent().changes.forEach { it.consume() } }
    }
}
