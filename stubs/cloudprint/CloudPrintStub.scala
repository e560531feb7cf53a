// Stand-in for the outside servers the connector talks to, none of which can be had here: the cloud
// print API (https://www.google.com/cloudprint), its OAuth token endpoint
// (https://oauth2.googleapis.com/token) and its XMPP push server (talk.google.com:5222).
// It listens on one local port as an HTTP proxy: a CONNECT to port 443 is tunnelled to its own HTTPS
// server, one to port 5222 is served by its own XMPP server (with STARTTLS). It opens no outside
// connection.
package cloudprint

import java.io.{File, InputStream, OutputStreamWriter}
import java.net.{InetAddress, InetSocketAddress, ServerSocket, Socket, URLDecoder}
import java.nio.charset.StandardCharsets.{ISO_8859_1, UTF_8}
import java.security.KeyStore
import java.util.{Base64, UUID}
import java.util.concurrent.{ConcurrentHashMap, CopyOnWriteArrayList, Executors}

import com.sun.net.httpserver.{HttpExchange, HttpsConfigurator, HttpsServer}
import javax.net.ssl.{KeyManagerFactory, SSLContext, SSLSocket}
import javax.xml.stream.{XMLInputFactory, XMLStreamReader}
import javax.xml.stream.XMLStreamConstants._
import net.liftweb.json.JsonAST._
import net.liftweb.json.JsonDSL._
import net.liftweb.json.compactRender
import org.apache.commons.io.IOUtils

import scala.collection.JavaConverters._
import scala.collection.mutable.ListBuffer
import scala.xml._

/**
 * Starts the stand-in: CLIENT_ID CLIENT_SECRET [PROXY_PORT [KEYSTORE]]. The keystore is made with
 * the JDK's keytool when missing; the connector's JVM trusts it through javax.net.ssl.trustStore.
 */
object CloudPrintStub {
  def main(args: Array[String]): Unit = {
    val stub = new CloudPrintStub(args(0), args(1), new File(args.lift(3).getOrElse("target/cloudprint-stub.p12")),
      args.lift(2).map(_.toInt).getOrElse(0))
    println("Cloud print stand-in: proxy port " + stub.proxyPort + " (HTTPS on " + stub.httpsPort +
      ", XMPP through the proxy), trust store " + stub.keyStore.getAbsolutePath)
    stub.acceptor.join()
  }
}

class CloudPrintStub(clientId: String, clientSecret: String, val keyStore: File, port: Int = 0) {
  val Base = "https://www.google.com/cloudprint"
  val UserEmail = "user@example.com"

  class Printer(val id: String, val name: String, val proxy: String, val ppd: String, val regToken: String) {
    @volatile var confirmed = false
    val jid: String = id + "@cloudprint.googleusercontent.com"
  }

  class Job(val id: String, val printerId: String, val title: String, val contentType: String, val ownerId: String,
            val content: Array[Byte], val duplex: String, val color: String) {
    @volatile var status = "QUEUED"
    @volatile var message = ""
  }

  val printers = new ConcurrentHashMap[String, Printer]().asScala
  val jobs = new ConcurrentHashMap[String, Job]().asScala
  private val authCodes = new ConcurrentHashMap[String, String]().asScala
  private val accessTokens = new ConcurrentHashMap[String, String]().asScala
  private val refreshTokens = new ConcurrentHashMap[String, String]().asScala
  val sessions = new CopyOnWriteArrayList[XmppSession]().asScala

  private def newId = UUID.randomUUID.toString.replace("-", "")

  /** The page where the user confirms the printer's registration. */
  def invitePage(p: Printer): String = Base + "/invite?token=" + p.regToken

  /** The certificate names gmail.com, the XMPP service, and has the HTTPS host names as alternatives. */
  private val tls = {
    if (!keyStore.exists) {
      keyStore.getAbsoluteFile.getParentFile.mkdirs()
      new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", keyStore.getPath,
        "-storetype", "PKCS12", "-storepass", "changeit", "-keypass", "changeit", "-alias", "cloudprint", "-keyalg", "RSA",
        "-validity", "3650", "-dname", "CN=gmail.com", "-ext", "SAN=dns:www.google.com,dns:oauth2.googleapis.com")
        .inheritIO().start().waitFor()
    }
    val ks = KeyStore.getInstance("PKCS12")
    val in = new java.io.FileInputStream(keyStore)
    try ks.load(in, "changeit".toCharArray) finally in.close()
    val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm)
    kmf.init(ks, "changeit".toCharArray)
    val ssl = SSLContext.getInstance("TLS")
    ssl.init(kmf.getKeyManagers, null, null)
    ssl
  }

  private val https = {
    val server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress, 0), 50)
    server.setHttpsConfigurator(new HttpsConfigurator(tls))
    server.setExecutor(Executors.newCachedThreadPool())
    server.createContext("/", (ex: HttpExchange) => handle(ex))
    server.start()
    server
  }
  def httpsPort: Int = https.getAddress.getPort

  private val proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress)
  def proxyPort: Int = proxy.getLocalPort

  val acceptor: Thread = daemon(() => while (!proxy.isClosed) {
    val client = proxy.accept()
    daemon(() => serveProxy(client))
  })

  private def daemon(body: Runnable): Thread = {
    val t = new Thread(body)
    t.setDaemon(true)
    t.start()
    t
  }

  // ---- HTTP proxy ----

  private def serveProxy(client: Socket): Unit = try {
    val in = client.getInputStream
    val head = new StringBuilder
    while (!head.endsWith("\r\n\r\n")) {
      val c = in.read()
      if (c < 0) throw new java.io.EOFException("proxy request ended early")
      head.append(c.toChar)
    }
    val request = head.toString.split("\r\n")(0).split(" ")
    val target = if (request(0) == "CONNECT") request(1).substring(request(1).lastIndexOf(':') + 1) else ""
    def reply(status: String) = { client.getOutputStream.write(("HTTP/1.1 " + status + "\r\n\r\n").getBytes(ISO_8859_1)); client.getOutputStream.flush() }
    target match {
      case "443" =>
        val server = new Socket(InetAddress.getLoopbackAddress, httpsPort)
        reply("200 Connection established")
        daemon(() => copyThenClose(server.getInputStream, client, server))
        copyThenClose(in, server, client)
      case "5222" =>
        reply("200 Connection established")
        new XmppSession(client).run()
      case _ =>
        reply("502 Bad Gateway")
        client.close()
    }
  } catch {
    case e: Exception => client.close()
  }

  private def copyThenClose(from: InputStream, to: Socket, other: Socket): Unit =
    try IOUtils.copy(from, to.getOutputStream) catch { case _: Exception => } finally { to.close(); other.close() }

  // ---- HTTPS: cloud print API, token endpoint and the user's pages ----

  private def handle(ex: HttpExchange): Unit = try {
    val params = readParams(ex)
    def param(name: String) = params.get(name).map(new String(_, UTF_8)).getOrElse("")
    def paramOr(name: String, default: String) = Option(param(name)).filter(_.nonEmpty).getOrElse(default)
    def robot = Option(ex.getRequestHeaders.getFirst("Authorization")).map(_.stripPrefix("OAuth ")).flatMap(accessTokens.get)
    def robotPrinter(id: String) = printers.get(id).filter(p => robot.contains(p.jid))
    def robotJob(id: String) = jobs.get(id).filter(j => robotPrinter(j.printerId).isDefined)
    val path = ex.getRequestURI.getPath
    if (path == "/token") token(ex, param)
    else path.stripPrefix("/cloudprint") match {
      case "/register" =>
        if (param("printer").isEmpty) answer(ex, failure("Printer name is missing"))
        else {
          val p = new Printer(newId, param("printer"), param("proxy"), param("capabilities"), newId)
          printers(p.id) = p
          answer(ex, success("Printer registered") ~ ("registration_token" -> p.regToken) ~ ("token_duration" -> "300") ~
            ("invite_url" -> invitePage(p)) ~ ("invite_page_url" -> invitePage(p)) ~
            ("polling_url" -> (Base + "/getauthcode?printerid=" + p.id + "&oauth_client_id=")) ~ ("printers" -> List(printerJson(p))))
        }
      case "/invite" =>
        printers.values.find(_.regToken == param("token")) match {
          case Some(p) => p.confirmed = true; answer(ex, success("Printer " + p.name + " registered for " + UserEmail))
          case None => answer(ex, failure("Unknown registration token"), 404)
        }
      case "/getauthcode" =>
        printers.get(param("printerid")) match {
          case Some(p) if p.confirmed =>
            val code = newId
            authCodes(code) = p.jid
            answer(ex, success("Printer claimed") ~ ("xmpp_jid" -> p.jid) ~ ("user_email" -> UserEmail) ~ ("authorization_code" -> code))
          case Some(_) => answer(ex, failure("Printer not claimed yet"))
          case None => answer(ex, failure("Unknown printer"))
        }
      case "/submit" =>
        printers.get(param("printerid")) match {
          case Some(p) =>
            val job = new Job(newId, p.id, param("title"), paramOr("contentType", "application/pdf"), paramOr("owner", UserEmail),
              params.getOrElse("content", Array[Byte]()), paramOr("duplex", "None"), paramOr("color", "Color"))
            jobs(job.id) = job
            sessions.filter(s => s.subscribed && s.jid.contains(p.jid)).foreach(_.push(p.id))
            answer(ex, success("Job queued") ~ ("job" -> jobJson(job)))
          case None => answer(ex, failure("Unknown printer"))
        }
      case "/jobs" =>
        answer(ex, success("") ~ ("jobs" -> jobs.values.toList.map(j => jobJson(j) ~ ("printerid" -> j.printerId) ~ ("message" -> j.message))))
      case "/closexmpp" =>
        val open = sessions.toList
        open.foreach(_.close())
        answer(ex, success("Closed " + open.size + " XMPP streams"))
      case _ if robot.isEmpty => answer(ex, failure("Missing or unknown access token"), 403)
      case "/list" =>
        answer(ex, success("") ~ ("printers" -> printers.values.toList.filter(p => p.proxy == param("proxy") && robot.contains(p.jid)).map(printerJson)))
      case "/delete" =>
        robotPrinter(param("printerid")) match {
          case Some(p) => printers.remove(p.id); answer(ex, success("Printer deleted"))
          case None => answer(ex, failure("Unknown printer"))
        }
      case "/fetch" =>
        val queued = jobs.values.toList.filter(j => j.status == "QUEUED" && robotPrinter(j.printerId).exists(_.id == param("printerid")))
        if (queued.isEmpty) answer(ex, failure("No print job available on specified printer."))
        else answer(ex, success("") ~ ("jobs" -> queued.map(jobJson)))
      case "/control" =>
        robotJob(param("jobid")) match {
          case Some(j) => j.status = param("status"); j.message = param("message"); answer(ex, success("Job updated"))
          case None => answer(ex, failure("Unknown job"))
        }
      case "/download" =>
        robotJob(param("id")) match {
          case Some(j) => respond(ex, 200, j.contentType, j.content)
          case None => answer(ex, failure("Unknown job"), 404)
        }
      case "/ticket" =>
        robotJob(param("jobid")) match {
          case Some(j) => answer(ex, ("Duplex" -> j.duplex) ~ ("ColorModel" -> j.color))
          case None => answer(ex, failure("Unknown job"), 404)
        }
      case _ => answer(ex, failure("Unknown page"), 404)
    }
  } catch {
    case e: Exception => answer(ex, failure(String.valueOf(e)), 500)
  }

  private def token(ex: HttpExchange, param: String => String): Unit = {
    def tokens(jid: String, refreshToken: String) = {
      val access = newId
      accessTokens(access) = jid
      answer(ex, ("access_token" -> access) ~ ("token_type" -> "Bearer") ~ ("expires_in" -> 3600) ~ ("refresh_token" -> refreshToken))
    }
    param("grant_type") match {
      case "authorization_code" if param("client_id") == clientId && param("client_secret") == clientSecret && authCodes.contains(param("code")) =>
        val refresh = newId
        refreshTokens(refresh) = authCodes.remove(param("code")).get
        tokens(refreshTokens(refresh), refresh)
      case "refresh_token" if refreshTokens.contains(param("refresh_token")) =>
        tokens(refreshTokens(param("refresh_token")), param("refresh_token"))
      case _ => answer(ex, ("error" -> "invalid_grant") ~ ("error_description" -> "Bad client, code or refresh token"), 400)
    }
  }

  private def success(message: String): JObject = ("success" -> true) ~ ("message" -> message)
  private def failure(message: String): JObject = ("success" -> false) ~ ("message" -> message)
  private def printerJson(p: Printer): JObject = ("id" -> p.id) ~ ("name" -> p.name) ~ ("proxy" -> p.proxy)
  private def jobJson(j: Job): JObject = ("id" -> j.id) ~ ("title" -> j.title) ~ ("contentType" -> j.contentType) ~
    ("ownerId" -> j.ownerId) ~ ("status" -> j.status) ~ ("fileUrl" -> (Base + "/download?id=" + j.id)) ~ ("ticketUrl" -> (Base + "/ticket?jobid=" + j.id))

  private def answer(ex: HttpExchange, json: JValue, code: Int = 200): Unit =
    respond(ex, code, "application/json", (compactRender(json) + "\n").getBytes(UTF_8))

  private def respond(ex: HttpExchange, code: Int, contentType: String, body: Array[Byte]): Unit = {
    ex.getResponseHeaders.set("Content-Type", contentType)
    ex.sendResponseHeaders(code, body.length)
    ex.getResponseBody.write(body)
    ex.close()
  }

  /** Query, url-encoded and multipart form parameters. */
  private def readParams(ex: HttpExchange): Map[String, Array[Byte]] = {
    def form(s: String) = s.split("&").filter(_.nonEmpty).map { kv =>
      val i = kv.indexOf('=') max 0
      URLDecoder.decode(kv.substring(0, i), "UTF-8") -> URLDecoder.decode(kv.substring(i + 1), "UTF-8").getBytes(UTF_8)
    }.toMap
    val body = IOUtils.toByteArray(ex.getRequestBody)
    val contentType = Option(ex.getRequestHeaders.getFirst("Content-Type")).getOrElse("")
    val posted =
      if (contentType.startsWith("multipart/form-data")) {
        val boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "")
        new String(body, ISO_8859_1).split("--" + java.util.regex.Pattern.quote(boundary)).drop(1).takeWhile(!_.startsWith("--")).flatMap { part =>
          val headerEnd = part.indexOf("\r\n\r\n")
          "name=\"([^\"]*)\"".r.findFirstMatchIn(part.substring(0, headerEnd))
            .map(_.group(1) -> part.substring(headerEnd + 4).stripSuffix("\r\n").getBytes(ISO_8859_1))
        }.toMap
      } else if (contentType.startsWith("application/x-www-form-urlencoded")) form(new String(body, UTF_8))
      else Map[String, Array[Byte]]()
    Option(ex.getRequestURI.getRawQuery).map(form).getOrElse(Map()) ++ posted
  }

  // ---- XMPP server: an XML stream, STARTTLS, SASL X-OAUTH2, resource bind, session and google:push ----

  class XmppSession(plain: Socket) extends Runnable {
    @volatile var jid: Option[String] = None
    @volatile var subscribed = false
    @volatile private var socket = plain
    private var out = new OutputStreamWriter(socket.getOutputStream, UTF_8)

    private def send(xml: String): Unit = synchronized {
      out.write(xml)
      out.flush()
    }

    def run(): Unit = try {
      sessions += this
      def newReader = XMLInputFactory.newInstance().createXMLStreamReader(socket.getInputStream, "UTF-8")
      var reader = newReader
      var open = true
      while (open && reader.hasNext) reader.next() match {
        case START_ELEMENT if reader.getLocalName == "stream" => openStream()
        case START_ELEMENT if reader.getLocalName == "starttls" =>
          readElement(reader)
          startTls()
          reader = newReader
        case START_ELEMENT => stanza(readElement(reader))
        case END_ELEMENT => open = false
        case _ =>
      }
    } catch {
      case _: Exception =>
    } finally close()

    private def openStream(): Unit = send("<stream:stream xmlns=\"jabber:client\" xmlns:stream=\"http://etherx.jabber.org/streams\" id=\"" +
      newId + "\" from=\"gmail.com\" version=\"1.0\"><stream:features>" + (if (!socket.isInstanceOf[SSLSocket])
      "<starttls xmlns=\"urn:ietf:params:xml:ns:xmpp-tls\"><required/></starttls>"
    else if (jid.isEmpty)
      "<mechanisms xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\"><mechanism>X-OAUTH2</mechanism></mechanisms>"
    else "<bind xmlns=\"urn:ietf:params:xml:ns:xmpp-bind\"/><session xmlns=\"urn:ietf:params:xml:ns:xmpp-session\"/>") +
      "</stream:features>")

    /** After the client's starttls: the stream starts again on a TLS socket over the same connection. */
    private def startTls(): Unit = synchronized {
      send("<proceed xmlns=\"urn:ietf:params:xml:ns:xmpp-tls\"/>")
      val secure = tls.getSocketFactory.createSocket(socket, socket.getInetAddress.getHostAddress, socket.getPort, true).asInstanceOf[SSLSocket]
      secure.setUseClientMode(false)
      socket = secure
      out = new OutputStreamWriter(secure.getOutputStream, UTF_8)
    }

    private def readElement(reader: XMLStreamReader): Elem = {
      val attributes = (0 until reader.getAttributeCount).foldRight(Null: MetaData)((i, next) =>
        new UnprefixedAttribute(reader.getAttributeLocalName(i), reader.getAttributeValue(i), next))
      val name = reader.getLocalName
      val children = ListBuffer[Node]()
      var done = false
      while (!done) reader.next() match {
        case START_ELEMENT => children += readElement(reader)
        case CHARACTERS | CDATA => children += Text(reader.getText)
        case END_ELEMENT => done = true
        case _ =>
      }
      Elem(null, name, attributes, TopScope, true, children: _*)
    }

    private def stanza(e: Elem): Unit = e.label match {
      case "auth" =>
        val credentials = new String(Base64.getDecoder.decode(e.text.trim), UTF_8).split("\u0000", -1)
        if (credentials.length == 3 && accessTokens.get(credentials(2)).contains(credentials(1))) {
          jid = Some(credentials(1))
          send("<success xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\"/>")
        } else send("<failure xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\"><not-authorized/></failure>")
      case "iq" if (e \@ "type") == "set" || (e \@ "type") == "get" =>
        val id = Utility.escape(e \@ "id")
        if (jid.isEmpty) send("<iq type=\"error\" id=\"" + id + "\"><error type=\"auth\"><not-authorized xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\"/></error></iq>")
        else if ((e \ "bind").nonEmpty) send("<iq type=\"result\" id=\"" + id + "\"><bind xmlns=\"urn:ietf:params:xml:ns:xmpp-bind\"><jid>" +
          Utility.escape(jid.get + "/" + Option((e \ "bind" \ "resource").text).filter(_.nonEmpty).getOrElse("stub")) + "</jid></bind></iq>")
        else {
          if ((e \ "subscribe").nonEmpty) subscribed = true
          send("<iq type=\"result\" id=\"" + id + "\"/>")
        }
      case _ =>
    }

    def push(printerId: String): Unit = send("<message type=\"normal\" from=\"cloudprint.google.com\" to=\"" + Utility.escape(jid.get) +
      "\"><push xmlns=\"google:push\" channel=\"cloudprint.google.com\"><data>" +
      Base64.getEncoder.encodeToString(printerId.getBytes(UTF_8)) + "</data></push></message>")

    def close(): Unit = {
      sessions -= this
      if (!socket.isClosed) try send("</stream:stream>") catch { case _: Exception => } finally socket.close()
    }
  }
}
