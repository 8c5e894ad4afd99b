package com.ralnomex.app.auth

import com.ralnomex.stubs.StandInServer
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AuthClientTest {
    @get:Rule val folder = TemporaryFolder()
    /**
     * Set in start and stopped in stop, so each test gets its own instance.
     */
    private lateinit var server: HttpServer

    @Before fun start() {
        server = StandInServer.start(0, folder.root)
        // Set before each test, so every client call targets this test's server.
        System.setProperty("ralnomex.server", "http://127.0.0.1:${server.address.port}")
    }

    /**
     * A delay of 0 stops the server without waiting for open exchanges.
     */
    @After fun stop() = server.stop(0)

    /**
     * Blocking wrappers keep the test bodies plain while the network calls run on IO.
     */
    private fun login(user: String, pass: String) = runBlocking { withContext(Dispatchers.IO) { AuthClient.login(user, pass) } }
    private fun register(user: String, pass: String) = runBlocking { withContext(Dispatchers.IO) { AuthClient.register(user, pass) } }

    @Test fun registerThenLoginKeepsSession() {
        assertTrue(register("alice", "pw").ok)
        val resp = login("alice", "pw")
        assertTrue(resp.ok)
        assertTrue(resp.token.isNotBlank())
        // A successful login returns the account with the name it was made with.
        assertEquals("alice", resp.user?.username)
        val context = RuntimeEnvironment.getApplication()
        AuthClient.saveSession(context, resp.token, resp.user!!)
        // A saved session must load back as an equal user.
        assertEquals(resp.user, AuthClient.loadSession(context))
    }

    @Test fun wrongPasswordRefusedWithServerMessage() {
        register("bob", "right")
        val resp = login("bob", "wrong")
        assertFalse(resp.ok)
        // The refusal text comes from the server and is returned as the message.
        assertEquals("用户名或密码错误", resp.message)
    }

    @Test fun takenNameRefused() {
        register("carol", "pw")
        val resp = register("carol", "other")
        assertFalse(resp.ok)
        // Registering a name a second time is refused, even with a different password.
        assertEquals("用户名已被占用", resp.message)
    }
}
