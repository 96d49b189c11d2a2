// Part of the slide player SDK stand-in (slidecontrol.Mp4JpegWriter): writes JPEG frames as one
// video track ('jpeg' sample entry) of an ISO MP4 file.
package slidecontrol

import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.ByteArrayOutputStream

class Mp4JpegWriter(private val tmp: File, private val width: Int, private val height: Int, private val fps: Int) {
    private val sizes = ArrayList<Int>()
    private val data = FileOutputStream(tmp)

    fun addFrame(jpeg: ByteArray) {
        data.write(jpeg)
        sizes.add(jpeg.size)
    }

    fun abort() {
        data.close()
        tmp.delete()
    }

    fun finish(out: File) {
        data.close()
        val ftyp = box("ftyp") { ascii("isom"); writeInt(512); ascii("isom"); ascii("iso2"); ascii("mp41") }
        val mdatSize = 8L + tmp.length()
        val firstFrame = ftyp.size + 8
        val moov = moov(firstFrame.toLong())
        DataOutputStream(FileOutputStream(out).buffered()).use { o ->
            o.write(ftyp)
            o.writeInt(mdatSize.toInt())
            o.writeBytes("mdat")
            tmp.inputStream().use { it.copyTo(o) }
            o.write(moov)
        }
        tmp.delete()
    }

    private fun moov(chunkOffset: Long): ByteArray {
        val delta = 1000 / fps
        val duration = sizes.size * delta
        val matrix: DataOutputStream.() -> Unit = {
            intArrayOf(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000).forEach { writeInt(it) }
        }
        return box("moov") {
            write(box("mvhd") {
                writeInt(0); writeInt(0); writeInt(0); writeInt(1000); writeInt(duration)
                writeInt(0x10000); writeShort(0x100); writeShort(0); writeInt(0); writeInt(0)
                matrix(); repeat(6) { writeInt(0) }; writeInt(2)
            })
            write(box("trak") {
                write(box("tkhd") {
                    writeInt(3); writeInt(0); writeInt(0); writeInt(1); writeInt(0); writeInt(duration)
                    writeInt(0); writeInt(0); writeShort(0); writeShort(0); writeShort(0); writeShort(0)
                    matrix(); writeInt(width shl 16); writeInt(height shl 16)
                })
                write(box("mdia") {
                    write(box("mdhd") {
                        writeInt(0); writeInt(0); writeInt(0); writeInt(1000); writeInt(duration)
                        writeShort(0x55c4); writeShort(0)
                    })
                    write(box("hdlr") { writeInt(0); writeInt(0); ascii("vide"); repeat(3) { writeInt(0) }; writeBytes("VideoHandler"); writeByte(0) })
                    write(box("minf") {
                        write(box("vmhd") { writeInt(1); writeLong(0) })
                        write(box("dinf") { write(box("dref") { writeInt(0); writeInt(1); write(box("url ") { writeInt(1) }) }) })
                        write(box("stbl") {
                            write(box("stsd") {
                                writeInt(0); writeInt(1)
                                write(box("jpeg") {
                                    repeat(6) { writeByte(0) }; writeShort(1); repeat(4) { writeInt(0) }
                                    writeShort(width); writeShort(height); writeInt(0x480000); writeInt(0x480000)
                                    writeInt(0); writeShort(1); repeat(32) { writeByte(0) }; writeShort(0x18); writeShort(-1)
                                })
                            })
                            write(box("stts") { writeInt(0); writeInt(1); writeInt(sizes.size); writeInt(delta) })
                            write(box("stsc") { writeInt(0); writeInt(1); writeInt(1); writeInt(sizes.size); writeInt(1) })
                            write(box("stsz") { writeInt(0); writeInt(0); writeInt(sizes.size); sizes.forEach { writeInt(it) } })
                            write(box("stco") { writeInt(0); writeInt(1); writeInt(chunkOffset.toInt()) })
                        })
                    })
                })
            })
        }
    }

    private fun DataOutputStream.ascii(s: String) = writeBytes(s)

    private fun box(type: String, body: DataOutputStream.() -> Unit): ByteArray {
        val b = ByteArrayOutputStream()
        DataOutputStream(b).apply(body).flush()
        val out = ByteArrayOutputStream()
        DataOutputStream(out).apply { writeInt(8 + b.size()); writeBytes(type); write(b.toByteArray()) }.flush()
        return out.toByteArray()
    }
}
