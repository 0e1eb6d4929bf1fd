package kr.dratenor.b2b.data

/** 미전송 큐(JSON)와 관련 장부를 저장하는 곳. */
interface QueueStore {
    var queueJson: String
    var tripIdsJson: String
    var queueOwner: Long
    var failedJson: String
}
