package kr.dratenor.b2b

import kr.dratenor.b2b.data.isPrivateLan
import kr.dratenor.b2b.data.normalizeServer
import kr.dratenor.b2b.ui.signUpProblem
import org.junit.Assert.assertEquals
import org.junit.Test

class AuthRulesTest {
    @Test fun typedAddressesAreNormalisedAndLanAddressesRecognised() {
        assertEquals(listOf("http://192.168.0.10:8080", "http://localhost", "http://snow.local", "http://10.0.0.5",
            "https://example.com", "http://example.com:8443", "http://[fd00::1]:8080", "https://app.example.com"),
            listOf(" 192.168.0.10:8080/ ", "localhost", "snow.local", "10.0.0.5", "Example.com/path?x=1",
                "example.com:8443", "[fd00::1]:8080", "HTTPS://App.Example.COM/api").map(::normalizeServer))
        val lan = listOf("http://10.1.2.3", "http://172.16.0.1:80", "http://172.31.9.9", "http://192.168.1.1",
            "http://169.254.0.7", "http://srv.local:8080", "http://[fd12::1]:80", "http://[fe80::1]", "http://[feb0::2]")
        val wan = listOf("http://172.15.0.1", "http://172.32.0.1", "http://192.169.0.1", "http://127.0.0.1",
            "http://8.8.8.8", "https://example.com", "http://[fec0::1]", "http://[2001:db8::1]", "http://10.1.2", "ftp://10.0.0.1")
        assertEquals(lan.map { true } + wan.map { false }, (lan + wan).map(::isPrivateLan))
    }

    @Test fun signUpNamesTheFirstProblemInFormOrder() {
        val steps = listOf(
            listOf("", "", "", "", "", "x") to "이름을 넣어 주세요.",
            listOf("김", "", "", "", "", "x") to "성별을 골라 주세요.",
            listOf("김", "male", " ", "", "", "x") to "전화번호를 넣어 주세요.",
            listOf("김", "male", "010", "Kim1", "", "x") to "아이디는 영어 소문자, 숫자로 4~20자여야 해요.",
            listOf("김", "male", "010", "kim", "", "x") to "아이디는 영어 소문자, 숫자로 4~20자여야 해요.",
            listOf("김", "male", "010", "kim1", "12345", "x") to "비밀번호는 6자 이상이어야 해요.",
            listOf("김", "male", "010", "kim1", "123456", "123457") to "비밀번호 두 칸이 서로 달라요.",
            listOf("김", "male", "010", "kim1", "123456", "123456") to null,
        )
        for ((f, want) in steps) assertEquals(want, signUpProblem(f[0], f[1], f[2], f[3], f[4], f[5]))
    }
}
