/*
 * Checks that the builder throws NullPointerException without a file path, or when uploading
 * without a server url; a path alone builds.
 */
package cn.priratra.rooms.support.tscastp2p.impl.log

import org.junit.Assert.assertThrows
import org.junit.Test

class TSLogConfigTest {

    @Test
    fun builderRefusesANullPathAndAMissingUrlWhenUploading() {
        assertThrows(NullPointerException::class.java) { TSLogConfig.Builder().build() }
        assertThrows(NullPointerException::class.java) {
            TSLogConfig.Builder().setFilePath("/tmp").setShouldUpload(true).build()
        }
        TSLogConfig.Builder().setFilePath("/tmp").build()
    }
}
