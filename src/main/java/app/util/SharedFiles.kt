package app.util

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import com.miberen.mapapp.FileExportUtils
import com.miberen.mapapp.ResourceIdBlockE
import java.io.File

object SharedFiles {

    fun getSharedFile(ctx: Context, fileName: String): File {
        return File(getSharedDir(ctx), fileName)
    }

    fun getShareUri(ctx: Context, sharedFile: File): Uri {
        ErrorLog.log("file    : ${sharedFile.absolutePath}")
        val fileUri = FileProvider.getUriForFile(
                ctx,
                ctx.getString(ResourceIdBlockE.fileProviderAuthority) + ".SharedFilesProvider",
                sharedFile
        )
        ErrorLog.log("file uri: $fileUri")

        return fileUri!!
    }

    fun getSharedDir(ctx: Context): File {
        val sharedDir = File(ctx.filesDir, "shared")
        if (sharedDir.exists() == false) {
            sharedDir.mkdir()
        }

        return sharedDir
    }

    fun shareFile(ctx: Context, attachment: File, title: String?, subject: String) {
        val mimeType = MimeTypeResolver.getMimeTypeFromFile(attachment)
        FileExportUtils.shareFileWithText(ctx, getShareUri(ctx, attachment), title, subject, null, mimeType)
    }

    /**
     * Send email with attachment.
     *
     * @param ctx
     * @param file The file that should be attached. It is provided via this app's file provider.
     * @param subject The mail subject.
     * @param mailBody The content of the mail body.
     * @param mimeType The mime type of the attached file.
     */
    fun sendMail(ctx: Context,
                 file: File,
                 title: String?,
                 subject: String,
                 mailBody: String,
                 mimeType: String) {
        val fileUri = getShareUri(ctx, file)
        FileExportUtils.shareFileWithText(ctx, fileUri, title, subject, mailBody, mimeType)
    }
}
