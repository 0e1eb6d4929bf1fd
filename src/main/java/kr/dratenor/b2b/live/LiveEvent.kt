package kr.dratenor.b2b.live

import org.json.JSONObject

/** 라이브 이벤트: 종류(type)와 JSON 페이로드(data). */
data class LiveEvent(val type: String, val data: JSONObject)
