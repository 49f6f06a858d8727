package app.lyrics

// 提取文本函数
val valueSelector: (LyricWord) -> String = { it.text }

// 格式化函数：字节转为两位十六进制
val hexFormatter: (Byte) -> String = { "%02x".format(it) }
