/*
 * Runs a NanoHTTPD web server that serves a browser upload page and saves uploaded wallpaper
 * images or videos into the wallpaper directory. serve routes each request by method and trimmed
 * path. GET returns the page or a free-space JSON. POST /upload parses the multipart body, checks
 * the token form field, moves the temp file into place and broadcasts the saved path to this
 * package. The embedded page script uploads files one at a time with an Accept: application/json
 * header, so the server replies with JSON whose ok and freeLabel fields the script reads.
 * buildPage wraps every HTML reply, and the companion helpers escape text and pick a file
 * extension.
 */
package app.boot

import android.content.Context
import android.content.Intent
import app.boot.formatStorageSize as formatFileSize
import app.boot.resolveUniqueName as createSafeFile
import app.util.LauncherUtils
import com.fenvevia.qiangu.launcher.R
import com.fenvevia.qiangu.launcher.WallpaperUploadService
import fi.iki.elonen.NanoHTTPD
import org.json.JSONObject
import java.io.File
import java.util.HashMap
import java.util.Locale

/**
 * Listens on all interfaces at service.port. token is embedded in the served page and must come
 * back unchanged in the upload's token form field, or the upload is refused with 403.
 */
class UploadHttpServer2(
    val token: String,
    val service: WallpaperUploadService,
) : NanoHTTPD("0.0.0.0", service.port) {

    /**
     * A getter rather than a stored value, so every access resolves the localized context again
     * and a language change shows up on the next request without restarting the server.
     */
    val context: Context
        get() = AppContextHolder.localizedContext(service)

    /**
     * Produces a double-quoted, escaped JSON string literal that the page script uses directly as
     * a JavaScript string value in its L table.
     */
    fun getQuotedString(resId: Int): String =
        JSONObject.quote(context.getString(resId))

    /**
     * title is inserted into the HTML as given and body is inserted raw, so callers escape any
     * text they put in either. The lang attribute falls back to zh-CN when the resolved tag is
     * blank. The page direction is rtl only when the resolved language equals AppContextHolder.AR,
     * and ltr otherwise.
     */
    fun buildPage(title: String, body: String): String {
        val savedLanguage = LanguageManager.getSavedLanguage(service)
        val resolved = LanguageManager.resolveLanguage(service, savedLanguage)
        val htmlLang = resolved.tag.ifBlank { "zh-CN" }
        val htmlDir = if (LanguageManager.resolveLanguage(service, LanguageManager.getSavedLanguage(service)) == AppContextHolder.AR) "rtl" else "ltr"
        return """
                <!DOCTYPE html>
                <html lang="$htmlLang" dir="$htmlDir">
                <head>
                <meta charset="utf-8"/>
                <meta name="viewport" content="width=device-width, initial-scale=1, viewport-fit=cover"/>
                <meta name="format-detection" content="telephone=no"/>
                <title>$title</title>
                <style>*,*::before,*::after{box-sizing:border-box}
html{-webkit-text-size-adjust:100%;text-size-adjust:100%}
body{
  margin:0;min-height:100vh;min-height:100dvh;
  font:14px/1.5 system-ui,-apple-system,"PingFang SC","Microsoft YaHei",sans-serif;
  color:#333;background:#ededed;
}
.app-header{
  display:flex;align-items:center;justify-content:center;gap:10px;
  min-height:52px;padding:10px 16px;
  background:linear-gradient(180deg,#5aa8e8 0%,#4a96d8 100%);
  color:#fff;box-shadow:0 2px 8px rgba(34,100,160,.25);
}
.app-header svg{width:28px;height:28px;flex:0 0 auto;opacity:.95}
.app-header h1{margin:0;font-size:18px;font-weight:600;letter-spacing:.04em}
.main{
  max-width:960px;margin:0 auto;
  padding:18px 16px max(24px, env(safe-area-inset-bottom));
}
.workspace-meta{
  display:flex;justify-content:flex-end;align-items:center;
  margin-bottom:8px;min-height:22px;padding:0 4px;
}
.free-space{font-size:13px;color:#8a8a8a;white-space:nowrap}
.workspace{
  background:#fff;border-radius:10px;
  box-shadow:0 4px 18px rgba(0,0,0,.07),0 1px 3px rgba(0,0,0,.04);
  min-height:min(62vh,480px);padding:20px 18px 28px;position:relative;
}
.workspace.drag-over{outline:2px dashed #5cb85c;outline-offset:-6px;background:#fafdfa}
.workspace-body{position:relative;min-height:min(52vh,400px)}
.file-grid{
  display:flex;flex-wrap:wrap;gap:14px;align-content:flex-start;
  margin-bottom:8px;min-height:0;
}
.file-card{
  position:relative;width:112px;background:#f7f8fa;border:1px solid #e8eaee;
  border-radius:8px;overflow:hidden;flex:0 0 auto;
  box-shadow:0 1px 4px rgba(0,0,0,.04);
}
.file-card .name{
  font-size:12px;line-height:1.3;padding:8px 8px 6px;color:#444;
  white-space:nowrap;overflow:hidden;text-overflow:ellipsis;
}
.thumb-wrap{
  margin:0 10px;background:#e3e6ea;border-radius:6px;
  aspect-ratio:1;overflow:hidden;
}
.thumb-wrap img{width:100%;height:100%;object-fit:cover;display:block}
.thumb-ph{width:100%;height:100%;background:linear-gradient(145deg,#eceff3,#dfe3e8)}
.progress{
  height:4px;background:#e9ecef;margin:8px 10px 0;border-radius:2px;overflow:hidden;
}
.file-card.done .progress,.file-card.fail .progress{display:none}
.progress-fill{height:100%;width:0;background:#5cb85c;transition:width .12s linear}
.file-card.fail .progress-fill{background:#e57373}
.size{font-size:12px;color:#888;text-align:center;padding:8px 6px 10px}
.badge{
  display:none;position:absolute;top:6px;right:6px;width:22px;height:22px;
  border-radius:50%;background:#5cb85c;color:#fff;font-size:13px;line-height:22px;
  text-align:center;font-weight:700;box-shadow:0 1px 4px rgba(60,140,60,.35);z-index:2;
}
.file-card.done .badge{display:block}
.file-card.fail .badge{display:block;background:#e57373;content:'!'}
.drop-core{
  position:absolute;inset:0;display:flex;flex-direction:column;
  align-items:center;justify-content:center;pointer-events:none;
}
.drop-core .btn-upload,.drop-core .drop-hint{pointer-events:auto}
.btn-upload{
  display:inline-flex;align-items:center;justify-content:center;
  min-width:148px;min-height:46px;padding:0 32px;margin-bottom:14px;
  background:linear-gradient(180deg,#62c462 0%,#52b152 100%);
  color:#fff;border:none;border-radius:5px;font-size:16px;font-weight:600;
  cursor:pointer;box-shadow:0 3px 10px rgba(82,177,82,.35);
  -webkit-tap-highlight-color:transparent;transition:transform .1s,box-shadow .1s;
}
.btn-upload:hover{box-shadow:0 4px 14px rgba(82,177,82,.42)}
.btn-upload:active{transform:translateY(1px)}
.btn-upload:disabled{opacity:.55;cursor:not-allowed;box-shadow:none}
.drop-hint{margin:0;color:#9aa0a6;font-size:14px}
.drop-sub{margin:6px 0 0;color:#b0b5bb;font-size:12px}
.site-foot{margin-top:22px;text-align:center;font-size:12px;color:#5aa0d8}
input[type=file]{display:none}
.toast{
  position:fixed;left:50%;bottom:max(24px, env(safe-area-inset-bottom));
  transform:translateX(-50%);background:rgba(40,44,52,.92);color:#fff;
  padding:11px 18px;border-radius:20px;font-size:14px;opacity:0;pointer-events:none;
  transition:opacity .2s;z-index:9;max-width:90vw;text-align:center;
}
.toast.show{opacity:1}
@media (max-width:520px){
  .workspace{padding:16px 12px 22px}
  .file-card{width:100px}
}</style>
                </head>
                <body>
                $body
                </body>
                </html>
                """.trimIndent()
    }

    /**
     * Gives NanoHTTPD the factory it uses for temp files while parsing request bodies. This one is
     * built on the service cache directory, so an uploaded file sits there until the upload
     * handler moves it.
     */
    override fun getTempFileManagerFactory(): TempFileManagerFactory =
        CacheTempFileManagerFactory(service.cacheDir, 1)


    /**
     * Allows any origin to call GET, POST and OPTIONS with the listed request headers. serve adds
     * these headers to every reply except the index page.
     */
    fun addCorsHeaders(response: Response) {
        response.addHeader("Access-Control-Allow-Origin", "*")
        response.addHeader("Access-Control-Allow-Methods", "GET, POST, OPTIONS")
        response.addHeader(
            "Access-Control-Allow-Headers",
            "Content-Type, Accept, Accept-Language, Origin",
        )
    }

    /**
     * Dispatches on method, then path. Error branches inside POST /upload return early and add
     * CORS headers themselves, because they skip the shared CORS step at the end.
     */
    override fun serve(session: IHTTPSession): Response {
        val method = session.method
        // Normalizes the path so "/", "//" and "" all become "" and "/index.html/" becomes
        // "index.html", which lets the when branches match plain names.
        val path = session.uri.trim().trim('/')

        if (method == Method.OPTIONS) {
            // Answers CORS preflight with 204 and an empty body before any routing, whatever the
            // path.
            return newFixedLengthResponse(Response.Status.NO_CONTENT, "text/plain", "")
                .also { addCorsHeaders(it) }
        }

        val response = when (method) {
            Method.GET -> when (path) {
                "", "index.html" -> {
                    // Despite its name, used holds the formatted available space, not used space.
                    // It only feeds the initial label, and the script's refreshSpace call at load
                    // replaces it once /api/space answers.
                    val used = formatFileSize(
                        service,
                        getAvailableDataBytes(service),
                    )
                    val freeLabel = context.getString(R.string.cast_upload_free_space, used)
                    // Each js* value is a ready JavaScript literal. The script prefixes freeLabel
                    // values with freePrefix and shows the other strings as toasts or card labels.
                    val jsFreePrefix = getQuotedString(R.string.cast_upload_workspace_free)
                    val jsUnnamed = getQuotedString(R.string.cast_upload_card_unnamed)
                    val jsPickHint = getQuotedString(R.string.cast_upload_pick_hint)
                    val jsBusy = getQuotedString(R.string.cast_upload_busy)
                    // Format with sentinel numbers, then swap them for the placeholders the page script fills in.
                    val jsAllOk = JSONObject.quote(
                        String.format(Locale.ROOT, context.getString(R.string.cast_upload_done_all), 987654)
                            .replace("987654", "%d"),
                    )
                    // Same sentinel swap with two numbers. For a template such as "%1$d saved,
                    // %2$d failed", formatting gives "987654 saved, 876543 failed", which becomes
                    // "%1 saved, %2 failed". enqueueFiles then fills in the ok and fail counts.
                    val jsPartial = JSONObject.quote(
                        String.format(Locale.ROOT, context.getString(R.string.cast_upload_done_partial), 987654, 876543)
                            .replace("987654", "%1")
                            .replace("876543", "%2"),
                    )
                    val jsFail = getQuotedString(R.string.cast_upload_done_fail)
                    val pageTitle = context.getString(R.string.cast_upload_page_title)

                    // The script keeps an uploading flag so a second batch is refused with the
                    // busy toast while one runs. It awaits each uploadOne in turn, so files go up
                    // strictly one after another. A card turns done only on a 2xx status with
                    // payload.ok. Each POST carries token, the base64 UTF-8 name, the plain name
                    // and the file.
                    val html = buildPage(
                        pageTitle,
                        """
                <header class="app-header">
                  <svg viewBox="0 0 24 24" fill="none" aria-hidden="true">
                    <path d="M6 14l3-3 2.5 2.5L14 11l4 4" stroke="currentColor" stroke-width="1.8" stroke-linecap="round" stroke-linejoin="round"/>
                    <path d="M4 18h16a2 2 0 002-2v-1.2l-2.2-2.2a1 1 0 00-1.4 0L14 15l-2.4-2.4a1 1 0 00-1.4 0L6 16.8V16a2 2 0 012-2h.2" stroke="currentColor" stroke-width="1.6" stroke-linecap="round" stroke-linejoin="round"/>
                    <rect x="3" y="5" width="18" height="14" rx="2.2" stroke="currentColor" stroke-width="1.6"/>
                  </svg>
                  <h1>${escapeHtml(context.getString(R.string.cast_upload_title))}</h1>
                </header>
                <div class="main">
                  <div class="workspace-meta">
                    <span class="free-space" id="freeSpace">${escapeHtml(freeLabel)}</span>
                  </div>
                  <div class="workspace" id="dropZone">
                    <div class="workspace-body">
                      <div class="file-grid" id="fileGrid"></div>
                      <div class="drop-core" id="dropCore">
                        <button type="button" class="btn-upload" id="btnPick">${escapeHtml(context.getString(R.string.cast_upload_pick))}</button>
                        <p class="drop-hint">${escapeHtml(context.getString(R.string.cast_upload_drop_or_click))}</p>
                        <p class="drop-sub">${escapeHtml(context.getString(R.string.cast_upload_hint))}</p>
                      </div>
                    </div>
                  </div>
                  <p class="site-foot">${escapeHtml(context.getString(R.string.cast_upload_footer))}</p>
                </div>
                <input type="file" id="fileInput" accept="image/jpeg,image/png,image/webp,video/mp4,video/webm,.jpg,.jpeg,.png,.webp,.mp4,.webm" multiple/>
                <div class="toast" id="toast"></div>
                <script>
                (function(){
                  var TOKEN=${JSONObject.quote(token)};
                  var L={
                    freePrefix:$jsFreePrefix,
                    unnamed:$jsUnnamed,
                    pickHint:$jsPickHint,
                    busy:$jsBusy,
                    allOk:$jsAllOk,
                    partial:$jsPartial,
                    fail:$jsFail
                  };
                  var fileInput=document.getElementById('fileInput');
                  var btnPick=document.getElementById('btnPick');
                  var fileGrid=document.getElementById('fileGrid');
                  var dropZone=document.getElementById('dropZone');
                  var freeSpace=document.getElementById('freeSpace');
                  var toast=document.getElementById('toast');
                  var uploading=false;
                  var toastTimer=null;

                  function showToast(msg){
                    toast.textContent=msg;
                    toast.classList.add('show');
                    clearTimeout(toastTimer);
                    toastTimer=setTimeout(function(){toast.classList.remove('show');},2600);
                  }
                  function formatSize(bytes){
                    if(!bytes||bytes<0)return '0 B';
                    if(bytes>=1073741824)return (bytes/1073741824).toFixed(1)+' GB';
                    if(bytes>=1048576)return (bytes/1048576).toFixed(1)+' MB';
                    if(bytes>=1024)return (bytes/1024).toFixed(1)+' KB';
                    return bytes+' B';
                  }
                  function refreshSpace(label){
                    if(label){freeSpace.textContent=L.freePrefix+label;return;}
                    fetch('/api/space').then(function(r){return r.json();}).then(function(d){
                      if(d&&d.freeLabel)freeSpace.textContent=L.freePrefix+d.freeLabel;
                    }).catch(function(){});
                  }
                  function isWallpaperFile(f){
                    if(!f)return false;
                    if(f.type&&(f.type.indexOf('image/')===0||f.type.indexOf('video/')===0))return true;
                    return /\.(jpe?g|png|webp|mp4|webm)$/i.test(f.name||'');
                  }
                  function createCard(file){
                    var card=document.createElement('div');
                    card.className='file-card';
                    card.innerHTML='<div class="badge">✓</div><div class="name"></div><div class="thumb-wrap"><div class="thumb-ph"></div></div><div class="progress"><div class="progress-fill"></div></div><div class="size"></div>';
                    card.querySelector('.name').textContent=file.name||L.unnamed;
                    card.querySelector('.size').textContent=formatSize(file.size);
                    var wrap=card.querySelector('.thumb-wrap');
                    if(window.FileReader&&isWallpaperFile(file)&&file.type.indexOf('image/')===0){
                      var reader=new FileReader();
                      reader.onload=function(e){
                        var img=document.createElement('img');
                        img.src=e.target.result;
                        wrap.innerHTML='';
                        wrap.appendChild(img);
                      };
                      reader.readAsDataURL(file);
                    }
                    return card;
                  }
                  function utf8Base64(str){
                    var bytes=new TextEncoder().encode(str||'');
                    var bin='';
                    for(var i=0;i<bytes.length;i++){bin+=String.fromCharCode(bytes[i]);}
                    return btoa(bin);
                  }
                  function uploadOne(file,card){
                    return new Promise(function(resolve){
                      var bar=card.querySelector('.progress-fill');
                      var badge=card.querySelector('.badge');
                      var xhr=new XMLHttpRequest();
                      xhr.open('POST','/upload');
                      xhr.setRequestHeader('Accept','application/json');
                      xhr.upload.onprogress=function(e){
                        if(e.lengthComputable){
                          bar.style.width=Math.round(e.loaded/e.total*100)+'%';
                        }
                      };
                      xhr.onerror=function(){
                        card.classList.add('fail');
                        badge.textContent='!';
                        resolve(false);
                      };
                      xhr.onload=function(){
                        var ok=false,payload=null;
                        try{payload=JSON.parse(xhr.responseText||'{}');}catch(err){}
                        if(xhr.status>=200&&xhr.status<300&&payload&&payload.ok){
                          ok=true;
                          card.classList.add('done');
                          bar.style.width='100%';
                          badge.textContent='✓';
                          if(payload.freeLabel)refreshSpace(payload.freeLabel);
                        }else{
                          card.classList.add('fail');
                          badge.textContent='!';
                        }
                        resolve(ok);
                      };
                      var fd=new FormData();
                      fd.append('token',TOKEN);
                      fd.append('filename_utf8',utf8Base64(file.name||'image.jpg'));
                      fd.append('filename',file.name||'image.jpg');
                      fd.append('file',file,file.name||'image.jpg');
                      xhr.send(fd);
                    });
                  }
                  async function enqueueFiles(list){
                    var files=Array.prototype.filter.call(list||[],isWallpaperFile);
                    if(!files.length){showToast(L.pickHint);return;}
                    if(uploading){showToast(L.busy);return;}
                    uploading=true;
                    btnPick.disabled=true;
                    var ok=0,fail=0;
                    for(var i=0;i<files.length;i++){
                      var card=createCard(files[i]);
                      fileGrid.appendChild(card);
                      var success=await uploadOne(files[i],card);
                      if(success)ok++;else fail++;
                    }
                    uploading=false;
                    btnPick.disabled=false;
                    refreshSpace();
                    if(ok&&!fail)showToast(L.allOk.replace('%d',String(ok)));
                    else if(ok)showToast(L.partial.replace('%1',String(ok)).replace('%2',String(fail)));
                    else showToast(L.fail);
                  }
                  btnPick.addEventListener('click',function(){fileInput.click();});
                  fileInput.addEventListener('change',function(){
                    if(fileInput.files&&fileInput.files.length)enqueueFiles(fileInput.files);
                    fileInput.value='';
                  });
                  ['dragenter','dragover'].forEach(function(ev){
                    dropZone.addEventListener(ev,function(e){e.preventDefault();dropZone.classList.add('drag-over');});
                  });
                  ['dragleave','drop'].forEach(function(ev){
                    dropZone.addEventListener(ev,function(e){e.preventDefault();dropZone.classList.remove('drag-over');});
                  });
                  dropZone.addEventListener('drop',function(e){
                    if(e.dataTransfer&&e.dataTransfer.files)enqueueFiles(e.dataTransfer.files);
                  });
                  refreshSpace();
                })();
                </script>
                """.trimIndent(),
                    )

                    // no-store keeps browsers from reusing a page that holds the current token and
                    // free-space text. Content-Language repeats the resolved language, with the
                    // same zh-CN fallback.
                    newFixedLengthResponse(Response.Status.OK, "text/html; charset=utf-8", html).also {
                        it.addHeader("Cache-Control", "no-store, max-age=0")
                        it.addHeader("Content-Language", LanguageManager.resolveLanguage(service, LanguageManager.getSavedLanguage(service)).languageTag.ifBlank { "zh-CN" })
                    }
                }

                "api/space" -> {
                    // Returns freeBytes as a raw number and freeLabel as an escaped string. The
                    // page reads only freeLabel.
                    val free = getAvailableDataBytes(service)
                    val label = formatFileSize(context, free)
                    val json = """{"freeBytes":$free,"freeLabel":"${escapeJson(label)}"}"""
                    newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", json)
                        .also { it.addHeader("Cache-Control", "no-store, max-age=0") }
                }

                else -> newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "404")
            }

            Method.POST -> when (path) {
                "upload" -> {
                    // NanoHTTPD stores header names in lower case, hence the "accept" key. The
                    // page's XHR sends application/json, while a plain form post without it gets
                    // HTML replies.
                    val accept =
                        (session.headers["accept"] ?: "").lowercase(Locale.ROOT)
                    val wantJson =
                        accept.contains("application/json")
                    // parseBody fills this map with form field name to temp file path for file
                    // parts. Other form fields land in session.parameters, so parsing must happen
                    // before the token or name is read.
                    val files = HashMap<String, String>()
                    try {
                        // The whole body is received and written to a temp file before the token
                        // is checked. Any parse exception becomes a 400, with the exception
                        // message (or "unknown") in the localized text.
                        session.parseBody(files)
                    } catch (e: Exception) {
                        val msg = context.getString(
                            R.string.cast_upload_err_read,
                            e.message ?: "unknown",
                        )
                        return (if (wantJson) {
                            jsonError(Response.Status.BAD_REQUEST, msg)
                        } else {
                            newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", msg)
                        }).also { addCorsHeaders(it) }
                    }

                    // A missing token field yields null, which never equals token, so it also gets
                    // 403.
                    val formToken = session.parameters["token"]?.firstOrNull()
                    if (formToken != token) {
                        val msg = context.getString(R.string.cast_upload_err_bad_token)
                        return (if (wantJson) {
                            jsonError(Response.Status.FORBIDDEN, msg)
                        } else {
                            newFixedLengthResponse(Response.Status.FORBIDDEN, "text/plain", msg)
                        }).also { addCorsHeaders(it) }
                    }

                    val missingFile = context.getString(R.string.cast_upload_missing_file)
                    val tempPath = files["file"]
                    if (tempPath == null) {
                        return (if (wantJson) {
                            jsonError(Response.Status.BAD_REQUEST, missingFile)
                        } else {
                            newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", missingFile)
                        }).also { addCorsHeaders(it) }
                    }

                    // A temp path that is not a regular file, or a file of zero length, is
                    // rejected with 400 using the cast_upload_err_too_large text.
                    val tempFile = File(tempPath)
                    if (!tempFile.isFile || tempFile.length() <= 0L) {
                        val msg = context.getString(R.string.cast_upload_err_too_large)
                        return (if (wantJson) {
                            jsonError(Response.Status.BAD_REQUEST, msg)
                        } else {
                            newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", msg)
                        }).also { addCorsHeaders(it) }
                    }

                    // Storage setup runs before the wallpaper directory is looked up. A null
                    // directory ends the request with 500 and the no-storage message.
                    LauncherUtils.initStorage(service)

                    val dir = getWallpaperDir(service)
                    if (dir == null) {
                        return (if (wantJson) {
                            jsonError(
                                Response.Status.INTERNAL_ERROR,
                                context.getString(R.string.cast_upload_err_no_storage),
                            )
                        } else {
                            newFixedLengthResponse(
                                Response.Status.INTERNAL_ERROR,
                                "text/plain",
                                context.getString(R.string.cast_upload_err_no_storage),
                            )
                        }).also { addCorsHeaders(it) }
                    }

                    // The name comes from parseContentDispositionName first. If that is blank, it
                    // falls back to the first value NanoHTTPD stored under the file field, and an
                    // empty string if there is none.
                    val rawName = parseContentDispositionName(session.parameters)
                        .ifBlank { session.parameters["file"]?.firstOrNull() ?: "" }
                    // Used only when rawName is blank. For example, if the temp file name has no
                    // dot, resolveExtension returns jpg and the name becomes wallpaper_<current
                    // millis>.jpg.
                    val fallbackName =
                        "wallpaper_${System.currentTimeMillis()}.${resolveExtension(rawName, tempFile.name)}"
                    var displayName = rawName.ifBlank { fallbackName }
                    // Adds an extension to dotless names. Given "sunset", resolveExtension uses
                    // the nonblank rawName, finds no dot and returns jpg, giving "sunset.jpg". A
                    // name like "a.b" is kept as is.
                    if (!displayName.contains('.')) {
                        displayName =
                            "$displayName.${resolveExtension(displayName, tempFile.name)}"
                    }

                    // The target is derived from dir and displayName by resolveUniqueName.
                    // moveFile returns null on failure, which is answered with 500 and the
                    // save-failed text.
                    val target = createSafeFile(dir, displayName)
                    val saved = LauncherUtils.moveFile(service, tempFile, target)
                    if (saved == null) {
                        return (if (wantJson) {
                            jsonError(
                                Response.Status.INTERNAL_ERROR,
                                context.getString(R.string.cast_upload_err_save_failed),
                            )
                        } else {
                            newFixedLengthResponse(
                                Response.Status.INTERNAL_ERROR,
                                "text/plain",
                                context.getString(R.string.cast_upload_err_save_failed),
                            )
                        }).also { addCorsHeaders(it) }
                    }

                    // Exceptions from delete are swallowed, so a temp file the move already
                    // consumed, or one that cannot be removed, never fails an upload that was
                    // saved.
                    runCatching { tempFile.delete() }

                    val localPath = saved.absolutePath
                    // setPackage limits delivery of the broadcast to receivers in this app's own
                    // package. The extra carries the absolute path of the saved file.
                    service.sendBroadcast(
                        Intent("com.fenvevia.qiangu.launcher.WALLPAPER_UPLOAD_OK")
                            .putExtra("wallpaper_uploaded_path", localPath)
                            .setPackage(service.packageName),
                    )

                    // The JSON reply carries ok:true, which the page script requires before
                    // marking a card done. It also carries a fresh freeLabel that the script shows
                    // at once through refreshSpace(label).
                    if (wantJson) {
                        val json =
                            """{"ok":true,"name":"${escapeJson(saved.name)}","bytes":${saved.length()},"freeLabel":"${escapeJson(formatFileSize(service, getAvailableDataBytes(service)))}"}"""
                        newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", json)
                            .also { it.addHeader("Cache-Control", "no-store, max-age=0") }
                    } else {
                        // Non-JSON clients get a full result page showing the saved file name and
                        // a link back to "/" for another upload.
                        val resultTitle = context.getString(R.string.cast_upload_result_title)
                        val resultHtml = buildPage(
                            resultTitle,
                            """
                <header class="app-header"><h1>${escapeHtml(context.getString(R.string.cast_upload_title))}</h1></header>
                <div class="main">
                  <div class="workspace" style="min-height:auto;text-align:center;padding:40px 20px">
                    <p style="font-size:44px;margin:0 0 12px;color:#5cb85c;line-height:1">✓</p>
                    <h2 style="margin:0 0 8px;font-size:20px;font-weight:600">${escapeHtml(resultTitle)}</h2>
                    <p style="word-break:break-all;color:#888;margin:0 0 24px;font-size:14px">${escapeHtml(saved.name)}</p>
                    <a class="btn-upload" href="/" style="text-decoration:none;display:inline-flex">${escapeHtml(context.getString(R.string.cast_upload_again))}</a>
                  </div>
                  <p class="site-foot">${escapeHtml(context.getString(R.string.cast_upload_footer))}</p>
                </div>
                """.trimIndent(),
                        )
                        newFixedLengthResponse(Response.Status.OK, "text/html; charset=utf-8", resultHtml)
                            .also {
                                it.addHeader("Cache-Control", "no-store, max-age=0")
                                it.addHeader("Content-Language", LanguageManager.resolveLanguage(service, LanguageManager.getSavedLanguage(service)).languageTag.ifBlank { "zh-CN" })
                            }
                    }
                }
                else -> newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "404")
            }

            else -> newFixedLengthResponse(Response.Status.METHOD_NOT_ALLOWED, "text/plain", "405")
        }

        // The index page is left without CORS headers. Every other reply built in the when
        // expression gets them here.
        if (!(method == Method.GET && (path == "" || path == "index.html"))) {
            addCorsHeaders(response)
        }
        return response
    }

    /**
     * Builds the error body the page script expects: ok:false makes uploadOne mark the card failed
     * even if a client ignores the status. The message is escaped into the error field.
     */
    fun jsonError(status: Response.Status, message: String): Response =
        newFixedLengthResponse(
            status,
            "application/json; charset=utf-8",
            """{"ok":false,"error":"${escapeJson(message)}"}""",
        ).also { it.addHeader("Cache-Control", "no-store, max-age=0") }

    companion object {
        /**
         * The backslash is replaced first, so the backslashes added by the later replacements are
         * not doubled again. For example, a"b becomes a\"b, and a line break becomes \n.
         */
        fun escapeJson(text: String): String = text
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
            .replace("\t", "\\t")

        /**
         * The ampersand is replaced first, so the entities produced by later steps are not escaped
         * twice. For example, "<a&b>" becomes "&lt;a&amp;b&gt;".
         */
        fun escapeHtml(text: String): String = text
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&#39;")

        /**
         * Uses rawName unless it is blank, then fallbackPath, and takes the text after its last
         * dot. The result is lower-cased, cut to 8 characters, then stripped of non-alphanumerics.
         * For example, "Photo.JPEG" gives "jpeg", and "x.ab-cd-ef-gh" gives "ab-cd-ef" and then
         * "abcdef".
         */
        fun resolveExtension(rawName: String, fallbackPath: String): String {
            val source = rawName.ifBlank { fallbackPath }
            val dot = source.lastIndexOf('.')
            // No dot, or a dot as the last character as in "a.", means there is no extension text,
            // so the default jpg is used.
            if (dot < 0 || dot >= source.length - 1) {
                return "jpg"
            }
            // Cutting to 8 characters happens before filtering, so the result may be shorter than
            // 8. If every kept character is a symbol, as in "x.--", nothing is left and jpg is
            // returned.
            return source.substring(dot + 1)
                .lowercase(Locale.ROOT)
                .take(8)
                .filter { it.isLetterOrDigit() }
                .ifBlank { "jpg" }
        }
    }
}
