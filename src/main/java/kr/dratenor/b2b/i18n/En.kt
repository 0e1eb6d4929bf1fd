/*
 * Holds one read-only table, built once when the object is first touched, that pairs each Korean
 * interface string with its English text. Nothing here does the lookup or fills in the numbered
 * braces like {0} and {1}. Whatever uses the table has to pass in the Korean text exactly as
 * written and then substitute its own arguments into the English value. The English value keeps
 * the same brace numbers as its key, so the same argument list works for either language. For
 * example, "{0}명에게 소집을 보냈어요." with 12 becomes "Call-out sent to 12 people."
 */
package kr.dratenor.b2b.i18n

/**
 * English lookup table. The KEYS are the original Korean source strings; the
 * VALUES are the English translation. To add a new screen, add its Korean keys
 * and English values here.
 */
object En {
    /**
     * A key must match character for character, including the final period, the "…" character,
     * embedded "\n", the "·" separator and the spacing. So "다시 로그인해 주세요." and "다시 로그인해 주세요" are
     * two separate entries. Where one Korean word needs different English in different places, the
     * key carries a prefix such as "event|", "state|", "count|" or "button|". For example,
     * "count|출근" gives "In" while "event|출근" gives "Clocked in". Because this is built with mapOf,
     * a key written twice keeps only its later value, and a key not in the table yields null from
     * a plain get.
     */
    val map: Map<String, String> = mapOf(
        // ── Common ──
        "닫기" to "Close",
        "취소" to "Cancel",
        "보내기" to "Send",
        "전송" to "Send",
        "지우기" to "Delete",
        "확인 중…" to "Checking…",
        "불러오는 중…" to "Loading…",
        "연결됨" to "Connected",
        "연결 중" to "Connecting",
        "영어로 바꾸기" to "Switch to English",
        "한국어로 바꾸기" to "Switch to Korean",

        "{0}님" to "{0}",
        "{0}명" to "{0} people",

        // ── Errors ──
        "서버 오류 ({0})" to "Server error ({0})",
        "서버에 연결할 수 없어요." to "Can't reach the server.",
        "서버에 연결할 수 없어요. 잠시 뒤 다시 해 주세요." to "Can't reach the server. Try again in a moment.",
        "다시 로그인해 주세요." to "Please sign in again.",
        "다시 로그인해 주세요" to "Please sign in again",

        // ── Auth (shared by first-run + returning user) ──
        "회원가입" to "Sign up",
        "로그인" to "Sign in",
        "로그아웃" to "Sign out",
        "아이디" to "ID",
        "비밀번호" to "Password",
        "처음 한 번만 하면 돼요" to "You only do this once",
        "제설 현장 소집·출퇴근·운행 기록" to "Snow-removal call-outs, shifts and trip records",

        "회원 종류" to "Account type",
        "작업자\n반장·기사·용역원" to "Worker\nForeman · Driver · Laborer",
        "용역업체 관리자\n업체 대표·사무실" to "Company admin\nOwner · Office",
        "이름" to "Name",
        "성별" to "Gender",
        "남자" to "Male",
        "여자" to "Female",
        "전화번호" to "Phone number",
        "영어 소문자·숫자 4~20자" to "4–20 lowercase letters or digits",
        "6자 이상" to "At least 6 characters",
        "비밀번호 한 번 더" to "Password again",
        "[필수] 개인정보 수집·이용 동의" to "[Required] Agree to personal data use",
        "[필수] 위치정보 수집·이용 동의" to "[Required] Agree to location data use",
        "이름, 전화번호, 성별, 출퇴근 기록, 채팅 내용을 업무와 서비스 개선에 써요." to "Your name, phone number, gender, clock-in/out records and chats are used for work and to improve the service.",
        "이름, 전화번호, 출퇴근 기록, 채팅 내용을 업체 업무에 써요." to "Your company uses your name, phone number, clock-in/out records and chats for work.",
        "출근부터 퇴근까지 위치를 남겨요. 퇴근하면 멈춰요." to "Your location is recorded from clock-in to clock-out. It stops when you clock out.",
        "가입 중…" to "Signing up…",
        "가입하기" to "Sign up",

        // ── Signup validation ──
        "이름을 넣어 주세요." to "Enter your name.",
        "성별을 골라 주세요." to "Choose your gender.",
        "전화번호를 넣어 주세요." to "Enter your phone number.",
        "아이디는 영어 소문자, 숫자로 4~20자여야 해요." to "Your ID must be 4–20 lowercase letters or digits.",
        "비밀번호는 6자 이상이어야 해요." to "Your password must be at least 6 characters.",
        "비밀번호 두 칸이 서로 달라요." to "The two passwords don't match.",

        // ── Returning-user login ──
        "이미 아이디가 있어요" to "I already have an ID",
        "초대코드" to "Invite code",
        "6자리" to "6 characters",
        "관리자에게 받은 초대코드만 넣으면 돼요. 카카오톡이나 문자로 받아요." to "Just enter the invite code from your admin. It comes by KakaoTalk or text message.",
        "아이디로 로그인" to "Sign in with ID",
        "{0}님, 반가워요" to "Welcome, {0}",
        "처음 한 번만 동의하면 돼요." to "You only need to agree once.",
        "동의하고 시작하기" to "Agree and start",

        // ── Invite-code ──
        "코드 다시 넣기" to "Enter the code again",
        "초대코드로 시작하기" to "Start with an invite code",

        // ── Discovery ──
        "서버에 연결할 수 없어요. 서버 컴퓨터와 같은 와이파이인지 확인하고 \"다시 찾기\"를 눌러 주세요." to "Can't reach the server. Check that you're on the same Wi-Fi as the server computer, then tap \"Search again\".",
        "서버 찾는 중…" to "Looking for the server…",
        "● 서버 연결됨" to "● Connected",
        "서버를 못 찾았어요" to "Server not found",
        "다시 찾기" to "Search again",
        "주소 직접 넣기" to "Enter address",
        "서버 컴퓨터와 같은 와이파이에 연결돼 있는지 확인해 주세요." to "Check that you're on the same Wi-Fi as the server computer.",

        // ── Manual address ──
        "서버 주소" to "Server address",
        "예: 192.168.0.10:8080" to "e.g. 192.168.0.10:8080",
        "이 주소로 연결" to "Connect to this address",
        "localhost는 이 폰 자신을 가리켜요. 서버 컴퓨터의 주소를 넣어 주세요." to "localhost means this phone itself. Enter the server computer's address.",
        "그 주소({0})에서 DRATENOR 서버가 답하지 않아요." to "No DRATENOR server answers at {0}.",

        // ── Join ──
        "v{0} · 안드로이드 전용" to "v{0} · Android only",
        "업체 연결" to "Join your company",
        "{0}님, 가입됐어요. 일할 업체와 연결하면 시작할 수 있어요." to "{0}, you're signed up. Join the company you work for to start.",
        "업체 관리자가 나를 등록하면 초대코드가 나와요. 새 업체 등록은 DRATENOR B2B 웹(dratenor.co.kr)에서 해 주세요." to "You get an invite code once a company admin adds you. To register a new company, use DRATENOR B2B on the web (portal.example).",
        "업체 관리자에게 받은 초대코드 6자리를 넣어 주세요." to "Enter the 6-character invite code from your company admin.",
        "연결하기" to "Join",

        // ── Permissions ──
        "알림" to "Notifications",
        "비상 소집과 출발 지시가 오면 바로 울려요." to "Rings right away for emergency call-outs and departure orders.",
        "정확한 위치" to "Precise location",
        "출근부터 퇴근까지만 위치를 남겨요. 퇴근하면 멈춰요." to "Location is recorded only from clock-in to clock-out. It stops when you clock out.",
        "배터리 최적화에서 빼기" to "Battery optimization off",
        "폰이 절전 중이어도 소집 알람이 늦지 않게 해요." to "Keeps call-out alarms on time, even in power saving mode.",
        "잠금 화면에 알람 띄우기" to "Alarms on the lock screen",
        "화면이 꺼져 있어도 소집 알람이 크게 떠요." to "Call-out alarms fill the screen, even when it's off.",

        // ── Permissions (missing-permission warnings) ──
        "지금은 대략적인 위치만 허용돼 있어요. \"정확한 위치\"를 켜 주세요." to "Only approximate location is allowed now. Turn on precise location.",
        "비상 소집 알림이 꺼져 있거나 소리가 없어요. 소리를 켜 주세요." to "Emergency call-out notifications are off or silent. Turn the sound on.",

        // ── Onboarding ──
        "시작하기 전에\n허용해 주세요" to "Before you start,\nplease allow these",
        "비상 소집 알람과 출근~퇴근 위치 기록에 꼭 필요해요. 한 번만 하면 돼요." to "Needed for call-out alarms and for recording your location on shift. You only do this once.",
        "허용" to "Allow",

        "설정 화면이 열려요." to "Settings will open.",
        "\"알림\"을 켜고 \"비상 소집\" 소리를 켜 주세요." to "Turn on notifications and the sound for \"Emergency call-out\".",
        "\"권한 → 위치\"에서 \"앱 사용 중에만 허용\"과 \"정확한 위치 사용\"을 켜 주세요." to "In Permissions → Location, choose \"Allow only while using the app\" and turn on \"Use precise location\".",
        "그다음 돌아와 주세요." to "Then come back here.",
        "시작하기" to "Start",

        // ── Permissions ──
        "모두 허용하기 ({0}개 남음)" to "Allow all ({0} left)",
        "위치는 출근을 누른 뒤부터 퇴근할 때까지만 남겨요. 그 밖에는 모으지 않아요." to "Location is recorded only between Clock in and Clock out, never at other times.",

        // ── Role labels (display) ──
        "현장 반장 · {0}" to "Site foreman · {0}",
        "기사" to "Driver",
        "용역원" to "Laborer",
        // ── Vehicle labels ──
        "{0}호차" to "Vehicle {0}",
        "{0}호차 {1}" to "Vehicle {0} {1}",
        "{0}호차 {1} {2}" to "Vehicle {0} {1} {2}",
        "{0}호차 {1} · {2}" to "Vehicle {0} {1} · {2}",

        // ── Tabs ──
        "홈" to "Home",
        "채팅" to "Chat",
        "설정" to "Settings",

        // ── Settings ──
        "내 정보" to "My info",
        "서버 {0}" to "Server {0}",
        "앱 버전 {0}" to "App version {0}",
        "로그아웃할까요?" to "Sign out?",
        "지금 출근 중이에요. 로그아웃하면 위치 기록도 멈춰요. 퇴근을 먼저 눌러 주세요." to "You're on shift. Signing out also stops location recording. Tap Clock out first.",
        "다시 쓰려면 아이디와 비밀번호로 로그인해요." to "To use the app again, sign in with your ID and password.",

        // ── Notice ──
        "공지 · {0}" to "Notice · {0}",
        "채팅에서 보기" to "View in chat",

        // ── Home ──
        "보내지 못한 기록 {0}건 · 연결되면 자동으로 보내요" to "{0} records not sent yet · they go out once you're connected",
        "서버가 받지 못한 기록 {0}건" to "{0} records the server didn't accept",
        "반장에게 전화로 알려 주세요. 반장이 대신 기록할 수 있어요." to "Call your foreman. The foreman can record it for you.",
        "다시 보내기" to "Send again",
        "알았어요 · 지우기" to "Told them · Clear",
        "비상 소집" to "Emergency call-out",
        "집결 · {0}" to "Meeting point · {0}",
        "갑니다로 전달했어요" to "Sent: Coming",
        "못 갑니다로 전달했어요" to "Sent: Can't come",
        "갑니다" to "Coming",
        "못 갑니다" to "Can't come",
        "휴대폰 위치가 꺼져 있어요" to "Your phone's location is off",
        "지금은 위치가 기록되지 않아요. 위치를 켜 주세요." to "Your location isn't being recorded. Turn location on.",
        "위치 켜기" to "Turn on location",
        "대기 중" to "Standing by",
        "작업 중" to "Working",
        "출근했어요" to "You're on shift",
        "퇴근했어요" to "You're clocked out",
        "출근 전" to "Not clocked in",
        "{0} 출발" to "Left at {0}",
        "전송 대기" to "waiting to send",
        "배정된 차량이 없어요. 반장에게 말해 주세요." to "No vehicle assigned. Tell your foreman.",
        "● 퇴근할 때까지 위치를 남기는 중" to "● Recording location until you clock out",
        "작업 완료" to "Work done",
        "작업 중으로 바꾸기" to "Switch to Working",
        "대기 중으로 바꾸기" to "Switch to Standing by",
        "작업 완료를 누르면 반장님이 확인한 뒤 운행일지에 올려요." to "After Work done, your foreman checks the trip and adds it to the operation log.",
        "반장의 출발 지시를 기다리는 중이에요" to "Waiting for the foreman's departure order",
        "출발 지시 · {0}" to "Departure order · {0}",
        "작업 출발" to "Start work",
        "위치 확인 중…" to "Getting location…",
        "출근" to "Clock in",
        "퇴근" to "Clock out",
        "event|출근" to "Clocked in",
        "event|퇴근" to "Clocked out",
        "오늘도 수고하셨어요." to "Thanks for your work today.",

        // ── Trip card ──
        "반장 대리 기록" to "Recorded by foreman",
        "작업 출발 · {0}" to "Start work · {0}",
        "운행일지에 올라감" to "In operation log",
        "오늘 내 기록" to "My records today",
        "아직 기록이 없어요." to "No records yet.",
        "state|출근" to "Clocked in",
        "state|퇴근" to "Clocked out",

        // ── Log ──
        "운행 중" to "On trip",
        "복귀" to "Back at depot",
        "count|출근" to "In",
        "count|운행 중" to "On trip",
        "count|복귀" to "Back",
        "count|퇴근" to "Out",
        "미확인" to "No answer",
        "봤음" to "Seen",
        "못 감" to "Can't come",
        "대리 기록으로 남고, 기사 앱에도 바로 똑같이 반영돼요." to "It's saved as recorded on their behalf and shows in the driver's app right away.",
        "기록하기" to "Record",
        "비상 소집 보내기" to "Send emergency call-out",
        "소집 응답" to "Call-out answers",
        "미확인 {0}" to "No answer {0}",
        "봤음 {0}" to "Seen {0}",
        "갑니다 {0}" to "Coming {0}",
        "못 감 {0}" to "Can't come {0}",
        "반장 대리기록" to "Answered by foreman",
        "앱 없음 · 문자로 보냄" to "No app · sent by text",
        "전화" to "Call",
        "가능" to "Coming",
        "불가" to "Can't come",
        "전화 결과를 대신 기록할까요?" to "Record the call result for them?",
        "{0}님을 갑니다로 기록해요." to "{0} will be recorded as Coming.",
        "{0}님을 못 감으로 기록해요." to "{0} will be recorded as Can't come.",
        "미확인 재알림" to "Remind again",
        "소집 끝내기" to "End call-out",
        "운행일지 반영 대기 {0}건" to "{0} trips waiting for the operation log",
        "끝난 운행은 검토하고 제출해야 운행일지에 올라가요." to "Finished trips go into the operation log once you review and submit them.",
        "검토하고 반영하기" to "Review and apply",

        // ── Live board ──
        "호차별 출발·도착" to "Vehicles: departures and arrivals",
        "등록된 차량이 없어요." to "No vehicles registered.",
        "운행 중 · {0} 출발" to "On trip · left at {0}",
        "출발 지시함 · {0}" to "Departure order sent · {0}",
        "대기 · 오늘 {0}회" to "Standing by · {0} trips today",
        "소집에 못 감으로 답했어요. 지시를 취소하거나 전화로 확인해 주세요." to "Answered Can't come to the call-out. Cancel the order or call to check.",
        "소집에 못 감으로 답했어요. 전화로 확인해서 올 수 있으면 갑니다로 바꿔 주세요." to "Answered Can't come to the call-out. Call to check; if they can come, change it to Coming.",
        "도착" to "Arrived",

        // ── Confirm ──
        "대리 도착을 기록할까요?" to "Record the arrival for them?",
        "{0}호차 {1}의 작업 완료를 지금 시각으로 기록해요." to "Records Work done for Vehicle {0} {1} at the current time.",
        "지시 취소" to "Cancel order",
        "대신 출발" to "Depart for them",
        "대리 출발을 기록할까요?" to "Record the departure for them?",
        "{0}호차 {1}의 작업 출발을 지금 시각으로 기록해요." to "Records Start work for Vehicle {0} {1} at the current time.",
        "갑니다로 바꾸기" to "Change to Coming",
        "{0}님을 갑니다로 기록해요. 그다음 출발 지시를 보낼 수 있어요." to "{0} will be recorded as Coming. Then you can send the departure order.",

        // ── Dispatch ──
        "출발 지시" to "Departure order",
        "button|출발 지시" to "Send departure order",
        "출발 지시를 보내야 기사 앱의 작업 출발 버튼이 켜져요. 앱이 없는 기사는 대신 출발로 기록해요." to "The driver's Start work button turns on only after the departure order. For drivers without the app, use Depart for them.",

        // ── Attendance dashboard ──
        "인원" to "People",
        "앱 미가입" to "no app",
        "{0} 출근" to "in at {0}",
        "대리 출근" to "Clock in",
        "대리 출근을 기록할까요?" to "Record the clock-in for them?",
        "{0}님의 출근을 지금 시각으로 기록해요." to "Records {0}'s clock-in at the current time.",
        "대리 퇴근" to "Clock out",
        "대리 퇴근을 기록할까요?" to "Record the clock-out for them?",
        "{0}님의 퇴근을 지금 시각으로 기록해요." to "Records {0}'s clock-out at the current time.",

        // ── Broadcast / notice ──
        "소집 보내기" to "Send call-out",
        "대상" to "Who",
        "전원" to "Everyone",
        "집결 시각 (예: 05:30)" to "Meeting time (e.g. 05:30)",
        "장소" to "Place",
        "날씨·상황 메모" to "Weather / situation memo",

        // ── Dispatch state (driver COMING) ──
        "출발 지시가 왔어요. 작업 출발을 누를 수 있어요." to "Departure order received. You can tap Start work.",
        "출발 지시가 취소됐어요." to "The departure order was canceled.",
        "응답을 보냈어요." to "Answer sent.",

        // ── Driver toasts ──
        "출근했어요. 퇴근할 때까지 위치를 남겨요." to "You're clocked in. Your location is recorded until you clock out.",
        "퇴근했어요. 수고하셨어요." to "You're clocked out. Thanks for your work.",
        "작업 출발을 기록했어요." to "Start work recorded.",
        "대기 중으로 바꿨어요." to "Switched to Standing by.",
        "작업 중으로 바꿨어요." to "Switched to Working.",
        "작업 완료. 운행일지에 바로 올라갔어요." to "Work done. Added to the operation log.",
        "작업 완료를 기록했어요." to "Work done recorded.",
        "통신이 안 돼서 작업 완료를 저장해 뒀어요. 연결되면 보내요." to "No connection, so Work done was saved on the phone. It's sent once you're connected.",
        "통신이 안 돼서 {0} 기록을 저장해 뒀어요. 연결되면 보내요." to "No connection, so {0} was saved on the phone. It's sent once you're connected.",
        "{0}명에게 소집을 보냈어요." to "Call-out sent to {0} people.",
        "전화 결과를 기록했어요." to "Call result recorded.",
        "{0}명에게 다시 알렸어요." to "Reminded {0} people again.",
        "소집을 끝냈어요." to "Call-out ended.",
        "대리 출발을 기록했어요. 기사 앱에도 반영돼요." to "Departure recorded for them. It shows in the driver's app too.",
        "{0}호차에 출발 지시를 보냈어요." to "Departure order sent to Vehicle {0}.",
        "출발 지시를 취소했어요." to "Departure order canceled.",
        "운행일지에 반영했어요 · 운행 {0}회" to "Applied to the operation log · {0} trips",
        "덮어씀 {0}" to "{0} overwritten",
        "도착을 기록했어요. 운행일지에 올라갔어요." to "Arrival recorded. Added to the operation log.",
        "도착을 기록했어요." to "Arrival recorded.",
        "대리 출근을 기록했어요." to "Clock-in recorded for them.",
        "대리 퇴근을 기록했어요." to "Clock-out recorded for them.",
        "공지를 보냈어요. 작업자 앱에 큰 알림이 떠요." to "Notice sent. Workers get a big alert in the app.",
        "통신이 안 돼서 보내지 못했어요." to "No connection. Not sent.",

        // ── Status labels (shared vocabulary) ──
        "대기" to "Standing by",
        "작업" to "Working",
        "소집 응답(갑니다)" to "Call-out answer (Coming)",
        "소집 응답(못 갑니다)" to "Call-out answer (Can't come)",

        // ── Sync bar ──
        "작업 출발 기록이 먼저 들어가지 않았어요." to "The Start work record didn't go in first.",

        // ── Review screen ──
        "시각을 0000처럼 넣어 주세요" to "Enter times like 0000",
        "종료가 시작보다 빨라요" to "End is before start",
        "운행일지 반영" to "Apply to operation log",
        "차량 {0}대 · 운행 {1}회" to "{0} vehicles · {1} trips",
        "반영할 운행이 없어요." to "No trips to apply.",
        "끝난 운행으로 만든 초안이에요. 고치거나 지우고 더한 뒤 제출하면 운행일지에 올라가요." to "This draft is made from finished trips. Edit, delete or add lines, then submit to add them to the operation log.",
        "(대리)" to "(by foreman)",
        "+ 줄 추가" to "+ Add line",
        "사유 (고쳤을 때 이력에 남아요)" to "Reason (kept in the history when you change something)",
        "제출하기" to "Submit",

        // ── Review toasts/confirms ──
        "입력값에 오류가 있어요: {0} {1}~{2} — {3}" to "Please fix this line: {0} {1}~{2} — {3}",
        "운행일지에 제출할까요?" to "Submit to the operation log?",
        "{0}줄 · 고침 {1}, 추가 {2}, 지움 {3}\n제출하면 운행일지에 올라가요." to "{0} lines · {1} edited, {2} added, {3} deleted\nSubmitting adds them to the operation log.",
        "익일" to "Next day",
        "{0}시간" to "{0} h",
        "추가" to "added",

        // ── Conflict ──
        "이미 있는 기록과 겹쳐요" to "Overlaps existing records",
        "같은 시간에 운행일지 기록이 이미 있어요. 덮어쓸까요? 기존 기록은 지워진 것으로 표시되고 수정 이력에 남아요." to "The operation log already has records for the same time. Overwrite them? The existing records are marked deleted and kept in the edit history.",
        "기존 기록 (빠져요)" to "Existing records (removed)",
        "새로 올릴 기록" to "New records",
        "덮어쓰는 사유 (필수)" to "Reason for overwriting (required)",
        "덮어쓰기" to "Overwrite",

        // ── Chat ──
        "대화방이 없어요." to "No chat rooms.",
        "대화가 없어요" to "No messages yet",
        "[공지]" to "[Notice]",
        "공지" to "Notice",
        "메시지를 입력하세요" to "Type a message",
        "공지하기 · 작업자 앱에 큰 알림" to "Post notice · big alert on workers' apps",
        "{0} 반장 · {1}" to "Foreman {0} · {1}",

        // ── Notifications ──
        "갑니다로 전달했어요." to "Sent: Coming.",
        "못 갑니다로 전달했어요." to "Sent: Can't come.",
        "통신이 안 돼서 응답을 저장해 뒀어요. 연결되면 보내요." to "No connection, so your answer was saved on the phone. It's sent once you're connected.",
        "보내지 못했어요. 앱에서 다시 눌러 주세요." to "Couldn't send. Tap again in the app.",
        "나중에 앱에서 답하기" to "Answer later in the app",
        "반장이 보낸 비상 소집. 알람처럼 울려요." to "Emergency call-outs from your foreman. Rings like an alarm.",
        "현장 공지" to "Site notices",
        "반장이 보낸 공지" to "Notices from your foreman",
        "단톡방과 1:1 채팅" to "Group chat and 1:1 chats",
        "연결 유지" to "Stay connected",
        "소집 알림을 바로 받기 위해 서버와 연결을 유지해요" to "Keeps the server connection open so call-outs arrive right away",
        "위치 기록이 멈췄어요 · 위치를 켜 주세요" to "Location recording stopped · Turn on location",
        "휴대폰 위치가 꺼져 있어요. 켜면 다시 기록해요." to "Your phone's location is off. Recording resumes when you turn it on.",
        "위치 기록이 멈췄어요 · 앱을 열어 주세요" to "Location recording stopped · Open the app",
        "출근 중이에요. 앱을 열면 위치 기록이 다시 시작돼요." to "You're on shift. Open the app to restart location recording.",
        "출근 중 · 휴대폰 위치가 꺼져 있어요" to "On shift · Phone location is off",
        "출근 중 · 위치 기록 중" to "On shift · Recording location",
        "DRATENOR 현장 알림 받는 중" to "DRATENOR: receiving site alerts",
        "위치를 켜야 이동 기록이 남아요" to "Turn on location to record your route",
        "퇴근을 누르면 위치 기록이 멈춰요" to "Location recording stops when you clock out",
        "비상 소집이 오면 알람으로 울려요" to "Emergency call-outs ring like an alarm",
        "로그인이 끝나서 비상 소집 알림을 받을 수 없어요. 앱을 열어 다시 로그인해 주세요." to "You're signed out, so call-out alerts can't reach you. Open the app and sign in again.",
        "집결 {0}" to "Meeting point: {0}",
        "앱을 열어 확인해 주세요" to "Open the app to check",
        "다시 알림 · 비상 소집" to "Remind again · Emergency call-out",
        "{0}호차 출발하세요" to "Vehicle {0}, head out",

        // ── Enums: operation type ──
        "상시대기" to "Standby",
        "제설작업(주)" to "Snow work (day)",
        "제설작업(야)" to "Snow work (night)",
        "작업대기(주)" to "Waiting (day)",
        "작업대기(야)" to "Waiting (night)",
        "{0} 전체 단톡방" to "{0} group chat",

        // ── Enums: role ──
        "반장" to "Foreman",
        "업체 관리자" to "Company admin",
        "현장 반장" to "Site foreman",

        // ── Enums: vehicle class / capacity ──
        "1톤" to "1 t",
        "5톤" to "5 t",
        "15톤" to "15 t",
        "{0}톤" to "{0} t",
        "포크레인" to "Excavator",
        "차고지" to "Depot",
        "1조" to "Group 1",
        "2조" to "Group 2",
        "3조" to "Group 3",
        "4조" to "Group 4",
        "5조" to "Group 5",
        "6조" to "Group 6",
        "7조" to "Group 7",
        "8조" to "Group 8",
        "9조" to "Group 9",
        "10조" to "Group 10",
    )
}
