package app.lyrics

/** The player family a package belongs to, as [MusicAppDetector] tells it. */
enum class BlurTask { Kuwo, Soda, Netease, Kugou, Qq, Unknown }
