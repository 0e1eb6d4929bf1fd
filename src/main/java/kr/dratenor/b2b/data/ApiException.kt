package kr.dratenor.b2b.data

import org.json.JSONObject

/** HTTP 응답을 받았지만 성공하지 않은 오류.
 *  상태, 오류 코드, 메시지와 함께 본문을 남겨 둔다. */
class ApiException(val status: Int, val code: String, message: String, val body: JSONObject? = null)
    : Exception(message)
