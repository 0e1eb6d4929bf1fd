package kr.dratenor.b2b.ui

import kotlinx.coroutines.flow.FlowCollector

/** 라이브 연결 상태 — 다시 붙으면 대기 건수를 반영하고 곧 새로고침해요. */
internal class ConnectedCollector(
    private val vm: AppVm,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Disconnecting only clears the flag; pending and refresh wait for reconnect.
        vm.connected = value
        if (value) {
            vm.pending = vm.queue.size // 큐에 쌓인 건수
            vm.refreshSoon() // 끊긴 사이 놓친 것 회복
        }
    }
}
