/*
 * Checks the mail view model against the StandInServer's JMAP endpoints. Each test seeds mail on
 * the server with deliverMail, drives the view model through refresh, openEmail, toggles, moves,
 * compose and attachment calls, and then checks two things: the view model's state and the
 * messages stored on the server, read back with mailIn. A mailbox must be opened before refresh or
 * any action on a message. The signIn, open and box helpers come from MailTestBase.
 */
package com.fenraro.app.feature.mail

import android.app.Application
import com.fenraro.stub.MailFile
import com.fenraro.stub.deliverMail
import com.fenraro.stub.mailIn
import com.fenraro.stub.rotateMailPassword
import java.io.ByteArrayInputStream
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The mail view model through JmapClient against the stand-in's JMAP server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MailViewModelTest : MailTestBase() {

    @Test
    fun firstOpenProvisionsTheAccountAndOpensTheInbox() = runBlocking {
        // This test calls initialize itself after signIn, so the provisioning request and the
        // default mailbox selection checked below come from that call.
        val vm = signIn("ada@example.com")
        vm.initialize()
        val s = vm.state.value
        assertNull(s.fatalError)
        assertTrue(s.isInitialized)
        assertEquals("ada@example.com", s.userMailAddress)
        assertEquals("inbox", s.selectedMailbox?.role)
        // sortedMailboxes lists the special folders in this fixed order, not alphabetically.
        assertEquals(listOf("Inbox", "Drafts", "Sent", "Archive", "Trash"), s.sortedMailboxes.map { it.name })
        // server.requests records each call as a "METHOD path" string, so membership proves
        // provisioning happened.
        assertTrue("POST /api/v1/mail/provision" in server.requests)
    }

    @Test
    fun theListShowsTheNewest50AndRefreshBringsNewMail() = runBlocking {
        val vm = open("ada@example.com")
        val t0 = Instant.parse("2025-01-01T00:00:00Z")
        // The 55 messages are one minute apart, so "Mail 54" is the newest and "Mail 0" the
        // oldest.
        repeat(55) { server.deliverMail("ada@example.com", "x@outside.example", "Mail $it", "body $it", receivedAt = t0.plusSeconds(it * 60L)) }
        vm.refresh()
        val emails = vm.state.value.emails
        // Only one page of 50 is loaded, newest first, which runs from Mail 54 down to Mail 5;
        // Mail 0 to Mail 4 fall outside the page.
        assertEquals(50, emails.size)
        assertEquals("Mail 54", emails.first().subject)
        assertEquals("Mail 5", emails.last().subject)
        // The unread count comes from the mailbox itself, so it counts all 55 messages and not
        // just the 50 that were loaded.
        assertEquals(55, vm.box("inbox").unreadEmails)

        // This delivery has no receivedAt, and the test expects it to sort ahead of the dated
        // messages after the next refresh.
        server.deliverMail("ada@example.com", "x@outside.example", "Latest", "new")
        vm.refresh()
        assertEquals("Latest", vm.state.value.emails.first().subject)
    }

    @Test
    fun openingAThreadLoadsBothMessagesInlineImagesAndMarksItRead() = runBlocking {
        val vm = open("ada@example.com")
        val png = byteArrayOf(1, 2, 3, 4)
        // The HTML refers to "cid:logo@x", which matches the attachment's cid, so the image counts
        // as inline rather than as a download.
        server.deliverMail(
            "ada@example.com", "bo@outside.example", "Plans", html = "<p>Hi</p><img src=\"cid:logo@x\">",
            files = listOf(MailFile("logo.png", "image/png", png, cid = "logo@x")), receivedAt = Instant.parse("2025-01-01T00:00:00Z"),
        )
        val first = server.mailIn("ada@example.com", "inbox").single()
        // inReplyTo links this message to the first one's Message-ID, and that link is what puts
        // both into one thread.
        server.deliverMail("ada@example.com", "bo@outside.example", "Re: Plans", "Second", inReplyTo = first.messageId)
        vm.refresh()
        // The newer reply is the one opened, yet the thread loads both messages, oldest first.
        vm.openEmail(vm.state.value.emails.first { it.subject == "Re: Plans" })

        val s = vm.state.value
        assertEquals(listOf("Plans", "Re: Plans"), s.threadEmails.map { it.subject })
        assertEquals(listOf("Second"), s.threadEmails[1].textBody)
        // Inline images are keyed first by email id and then by cid, and their value is a data URL
        // built from the part's type and bytes.
        assertEquals("data:image/png;base64,AQIDBA==", s.inlineImages[first.id]?.get("logo@x"))
        assertTrue(s.selectedEmail!!.isRead)
        // Opening a message sets $seen on the server as well as in local state.
        assertTrue("\$seen" in server.mailIn("ada@example.com", "inbox").first { it.subject == "Re: Plans" }.keywords)
        // Two messages were unread, and only the opened reply was marked, which leaves 1.
        assertEquals(1, vm.box("inbox").unreadEmails)
    }

    @Test
    fun markUnreadAndFlagGoToTheServer() = runBlocking {
        val vm = open("ada@example.com")
        server.deliverMail("ada@example.com", "bo@outside.example", "Hello", "text")
        vm.refresh()
        // The email is read again from state after each toggle, because state holds the updated
        // copy.
        vm.toggleRead(vm.state.value.emails.single())
        vm.toggleFlag(vm.state.value.emails.single())
        val email = vm.state.value.emails.single()
        assertTrue(email.isRead && email.isFlagged)
        assertEquals(setOf("\$seen", "\$flagged"), server.mailIn("ada@example.com", "inbox").single().keywords)
        // email is now read, so this toggle removes $seen and keeps $flagged, which brings the
        // unread count back to 1.
        vm.toggleRead(email)
        assertEquals(setOf("\$flagged"), server.mailIn("ada@example.com", "inbox").single().keywords)
        assertEquals(1, vm.box("inbox").unreadEmails)
    }

    @Test
    fun archiveAndDeleteMoveTheMessageToTheirFolders() = runBlocking {
        val vm = open("ada@example.com")
        server.deliverMail("ada@example.com", "bo@outside.example", "Keep", "k")
        server.deliverMail("ada@example.com", "bo@outside.example", "Junk", "j")
        vm.refresh()
        // archive and delete return whether the server accepted the move.
        assertTrue(vm.archive(vm.state.value.emails.first { it.subject == "Keep" }))
        assertTrue(vm.delete(vm.state.value.emails.first { it.subject == "Junk" }))
        // Both messages leave the inbox list locally once they are moved.
        assertTrue(vm.state.value.emails.isEmpty())
        assertEquals(listOf("Keep"), server.mailIn("ada@example.com", "archive").map { it.subject })
        assertEquals(listOf("Junk"), server.mailIn("ada@example.com", "trash").map { it.subject })
        // Selecting another mailbox by its id reloads the list from that folder.
        vm.selectMailbox(vm.box("archive").id)
        assertEquals(listOf("Keep"), vm.state.value.emails.map { it.subject })
    }

    @Test
    fun replyAllPrefillsAndTheReplyIsThreadedAndDelivered() = runBlocking {
        // The second account is opened first so that it exists to receive the reply.
        val bo = open("bo@example.com")
        val vm = open("ada@example.com")
        server.deliverMail("ada@example.com", "bo@example.com", "Budget", "Numbers attached")
        vm.refresh()
        val original = vm.state.value.emails.single()

        // With ReplyAll, To holds only the sender; this account's own address, a recipient of the
        // original, is left out.
        vm.startComposeFull(ComposeMode.ReplyAll(original))
        val draft = vm.state.value.draft
        assertEquals("bo@example.com", draft.to)
        assertEquals("Re: Budget", draft.subject)
        // The body starts with the signature and ends with the quoted original text.
        assertTrue(draft.body.startsWith(ComposeDraft.SIGNATURE) && draft.body.endsWith("Numbers attached"))

        assertTrue(vm.send())
        assertEquals("Message sent", vm.state.value.notice)
        assertFalse(vm.state.value.isComposing)
        val sent = server.mailIn("ada@example.com", "sent").single()
        // The sent copy's inReplyTo holds exactly the original's single Message-ID.
        assertEquals(listOf(original.messageId!!.single()), sent.inReplyTo)
        // No draft is left behind in Drafts after a successful send.
        assertTrue(server.mailIn("ada@example.com", "drafts").isEmpty())
        bo.refresh()
        assertEquals("Re: Budget", bo.state.value.emails.single().subject)
    }

    @Test
    fun newAndForwardPrefill() = runBlocking {
        val vm = open("ada@example.com")
        server.deliverMail("ada@example.com", "bo@outside.example", "Fw: Tickets", "Seats 4 and 5")
        vm.refresh()
        vm.startCompose()
        // A fresh compose starts from the default draft, with only the signature in its body.
        assertEquals(ComposeDraft(body = ComposeDraft.SIGNATURE), vm.state.value.draft)
        vm.startComposeFull(ComposeMode.Forward(vm.state.value.emails.single()))
        val draft = vm.state.value.draft
        // A forward leaves To empty. The subject already starts with "Fw:", so it stays "Fw:
        // Tickets" and does not become "Fw: Fw: Tickets".
        assertEquals("", draft.to)
        assertEquals("Fw: Tickets", draft.subject)
        assertTrue(draft.body.contains("Forwarded message") && draft.body.endsWith("Seats 4 and 5"))
    }

    @Test
    fun attachmentsKeepTo25MbAndAreSentWithTheMessage() = runBlocking {
        open("bo@example.com")
        val vm = open("ada@example.com")
        vm.startCompose()
        val bytes = ByteArray(2048) { it.toByte() }
        // Each source carries a name, a type, an optional declared size and a function that opens
        // its bytes.
        fun source(name: String, data: ByteArray, declared: Long?) = AttachmentSource(name, "application/octet-stream", declared) { ByteArrayInputStream(data) }
        vm.importAttachments(listOf(
            source("notes.bin", bytes, 2048),
            source("big.bin", ByteArray(0), 26L * 1024 * 1024),
            source("extra.bin", bytes, null),
        ))
        // big.bin declares 26 MB, which is over the 25 MB limit, so it is refused on its declared
        // size even though its data is empty. extra.bin declares no size and is kept, and with
        // notes.bin the total is 4096 bytes.
        assertEquals(listOf("notes.bin", "extra.bin"), vm.state.value.pendingAttachments.map { it.name })
        // The error names the refused file before giving the limit message.
        assertEquals("big.bin: Attachments must total 25 MB or less.", vm.state.value.error)
        // Index 1 is extra.bin, so only notes.bin is left to send.
        vm.removeAttachment(vm.state.value.pendingAttachments[1].id)

        vm.updateDraft { copy(to = "bo@example.com", subject = "Files") }
        assertTrue(vm.send())
        val got = server.mailIn("bo@example.com", "inbox").single()
        assertEquals(listOf("notes.bin"), got.files.map { it.name })
        // The delivered attachment must match the sent bytes exactly.
        assertArrayEquals(bytes, got.files.single().bytes)
    }

    @Test
    fun previewAndSaveAnAttachment() = runBlocking {
        val vm = open("ada@example.com")
        // A real 4×4 PNG is encoded with ImageIO here, unlike the four arbitrary bytes used in the
        // thread test.
        val png = java.io.ByteArrayOutputStream().also {
            javax.imageio.ImageIO.write(java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", it)
        }.toByteArray()
        server.deliverMail("ada@example.com", "bo@outside.example", "Photo", "see", files = listOf(MailFile("cat.png", "image/png", png)))
        vm.refresh()
        vm.openEmail(vm.state.value.emails.single())
        val att = vm.state.value.selectedEmail!!.attachments!!.single()

        // previewAttachment fills state.preview, and closePreview clears it again.
        vm.previewAttachment(att)
        assertEquals("cat.png", vm.state.value.preview?.attachment?.displayName)
        vm.closePreview()
        assertNull(vm.state.value.preview)

        // prepareSave returns true and holds a pendingSave. completeSave then passes the
        // downloaded bytes to the given writer, whose true result ends the save and clears
        // pendingSave.
        assertTrue(vm.prepareSave(att))
        var written: ByteArray? = null
        vm.completeSave { written = it; true }
        assertArrayEquals(png, written)
        assertNull(vm.state.value.pendingSave)
    }

    @Test
    fun aRejectedMailPasswordIsRenewedOnceAndTheCallRetried() = runBlocking {
        val vm = open("ada@example.com")
        server.deliverMail("ada@example.com", "bo@outside.example", "After", "x")
        // Another provisioning cycle gives the same account a new password; the old one now fails.
        server.rotateMailPassword("ada@example.com")
        // The rotated password makes the first call fail. The view model is expected to renew the
        // password once and retry, so no error shows and the new mail is listed.
        vm.refresh()
        assertNull(vm.state.value.error)
        assertEquals(listOf("After"), vm.state.value.emails.map { it.subject })
    }
}
