#!/usr/bin/env bash
# 代替ミラー: jenaurl.txt と groovyurl.txt が指すインターネット上のダウンロードミラーの代わり。
# 本物の Jena 配布アーカイブと Groovy の jar を Maven で stubs/files/ に取得し、
# http://localhost:18080/ で配信する。実行の前に起動しておくこと(Ctrl+C で終了)。
set -e
cd "$(dirname "$0")"
for artifact in org.apache.jena:apache-jena:2.13.0:zip org.codehaus.groovy:groovy-all:1.5.7; do
	mvn -q dependency:copy -Dartifact="$artifact" -DoutputDirectory=files
done
exec python3 -m http.server 18080 --bind 127.0.0.1 --directory files
