package kr.dratenor.b2b.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kr.dratenor.b2b.i18n.t
import kr.dratenor.b2b.live.Live
import kr.dratenor.b2b.live.LiveEvent

/** 라이브 이벤트 수신부 — 대부분은 변화를 감지해 새로고침만 걸어요. */
internal class EventCollector(
    private val vm: AppVm,
) : FlowCollector<LiveEvent> {
    override suspend fun emit(value: LiveEvent) {
        // Unknown event types fall through without effect, since this when has no else branch.
        when (value.type) {
            // 세션이 끊겼으면 로그인 상태일 때만 로컬 로그아웃
            "session.revoked" -> if (vm.me != null || vm.account != null) {
                // Only when logged in, so a repeat revoke after logout shows no second message.
                vm.logoutLocal()
                vm.message = t("다시 로그인해 주세요.")
            }

            "chat.message" -> vm.onChatMessage(value.data)

            "chat.read" -> {
                // 지금 보고 있는 방의 읽음 알림만, 앱이 보일 때만 반영
                if (value.data.optLong("roomId") == vm.roomId && Live.appVisible) {
                    // optLong yields 0 for a missing key. Launched so this collector need not wait
                    // for onOthersRead.
                    vm.viewModelScope.launch {
                        vm.onOthersRead(
                            value.data.optLong("personId"),
                            value.data.optLong("lastReadId"),
                        )
                    }
                }
            }

            // 내 정보 변경 — 보고 있으면 바로 새로고침, 아니면 stale 깃발만
            "me.updated" -> if (Live.appVisible) {
                vm.refreshAll(true)
            } else {
                vm.meStale = true
            }

            "attendance" -> vm.refreshSoon()

            "notice.new" -> vm.noticePopup = value.data
            "trip" -> vm.refreshSoon()
            "log.updated" -> vm.refreshSoon()
            "board" -> vm.refreshSoon()
            // 출발 지시 — 카드 표시 후 새로고침, 취소면 카드를 거둬요.
            "order.new" -> {
                // The card stays until order.cancel clears it or another order.new replaces it.
                vm.order = value.data
                vm.message = t("출발 지시가 왔어요. 작업 출발을 누를 수 있어요.")
                vm.refreshSoon()
            }

            "order.cancel" -> {
                vm.order = null
                vm.message = t("출발 지시가 취소됐어요.")
                vm.refreshSoon()
            }
            "callout.new", "callout.update" -> vm.refreshSoon()
        }
    }
}
