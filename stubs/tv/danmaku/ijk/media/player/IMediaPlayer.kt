// Stand-in for ijkplayer's player interface (tv.danmaku.ijk.media.player.IMediaPlayer).
package tv.danmaku.ijk.media.player

interface IMediaPlayer {
    fun interface OnPreparedListener {
        fun onPrepared(mp: IMediaPlayer)
    }
}
