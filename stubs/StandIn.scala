/*
 * STAND-IN, not the real products: a small in-memory HTTP server that answers the paths the
 * Jira, Confluence and Bitbucket simulations call, on one port, so that they can run on this
 * machine. This file is the shared base (server, basic auth, login cookie, atl_token, JSON);
 * StandInBitbucket, StandInConfluence and StandInJira hold each product's paths and data.
 *   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.StandIn
 */
package stubs

import java.net.{InetSocketAddress, URLDecoder}
import java.nio.charset.StandardCharsets.UTF_8
import java.util.{Base64, UUID}

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import org.json.simple.JSONValue

import scala.collection.immutable.ListMap
import scala.collection.mutable
import scala.io.Source

/** One request: path segments decoded ("+" stays "+" in a path), query and form parameters, body, user and atl_token. */
case class Req(method: String, parts: List[String], query: Map[String, String], form: Map[String, String],
               body: String, user: String, token: String) {
  def json: java.util.Map[String, AnyRef] = JSONValue.parse(body).asInstanceOf[java.util.Map[String, AnyRef]]
}

case class Resp(status: Int, body: String, contentType: String = "application/json", location: String = null)

object StandIn {

  val userName = "admin"
  private val password = "admin"
  private val cookieName = "STANDINSESSION"
  // login cookie -> the atl_token issued to that login
  private val sessions = mutable.Map[String, String]()
  private var server: HttpServer = _

  lazy val products: Seq[PartialFunction[Req, Resp]] =
    Seq(StandInBitbucket.routes, StandInConfluence.routes, StandInJira.routes)

  def main(args: Array[String]): Unit = {
    val port = start(if (args.isEmpty) 8080 else args(0).toInt)
    println(s"Stand-in for Jira, Confluence and Bitbucket listening on http://localhost:$port")
  }

  /** Starts the server once (port 0 takes a free port) and returns the port it listens on. */
  def start(port: Int): Int = synchronized {
    if (server == null) {
      server = HttpServer.create(new InetSocketAddress("localhost", port), 0)
      server.createContext("/", exchange => handle(exchange))
      server.start()
    }
    server.getAddress.getPort
  }

  def stop(): Unit = synchronized {
    if (server != null) server.stop(0)
    server = null
  }

  // The server's one dispatcher thread runs every handler, so the data needs no locks.
  private def handle(exchange: HttpExchange): Unit = {
    val headers = exchange.getRequestHeaders
    val auth = Option(headers.getFirst("Authorization"))
    val cookie = Option(headers.getFirst("Cookie")).flatMap(s"$cookieName=([\\w-]+)".r.findFirstMatchIn(_))
      .map(_.group(1)).filter(sessions.contains)
    val valid = "Basic " + Base64.getEncoder.encodeToString(s"$userName:$password".getBytes(UTF_8))
    val body = Source.fromInputStream(exchange.getRequestBody, "UTF-8").mkString
    val resp =
      if (auth.exists(_ != valid) || auth.isEmpty && cookie.isEmpty) Resp(401, "Unauthorized", "text/plain")
      else {
        val id = cookie.getOrElse {
          val fresh = UUID.randomUUID.toString
          sessions(fresh) = UUID.randomUUID.toString.replace("-", "")
          exchange.getResponseHeaders.add("Set-Cookie", s"$cookieName=$fresh; Path=/")
          fresh
        }
        val uri = exchange.getRequestURI
        val formBody = Option(headers.getFirst("Content-Type")).exists(_.startsWith("application/x-www-form-urlencoded"))
        val req = Req(exchange.getRequestMethod, uri.getRawPath.split("/").filter(_.nonEmpty).map(part => decode(part.replace("+", "%2B"))).toList,
          params(uri.getRawQuery), if (formBody) params(body) else Map(), body, userName, sessions(id))
        if (req.form.get("atl_token").exists(_ != req.token)) Resp(403, "XSRF check failed", "text/plain")
        else products.find(_.isDefinedAt(req)).map(_(req)).getOrElse(notFound)
      }
    val bytes = resp.body.getBytes(UTF_8)
    exchange.getResponseHeaders.add("Content-Type", resp.contentType + ";charset=UTF-8")
    if (resp.location != null) exchange.getResponseHeaders.add("Location", resp.location)
    exchange.sendResponseHeaders(resp.status, if (bytes.isEmpty) -1 else bytes.length)
    exchange.getResponseBody.write(bytes)
    exchange.close()
  }

  private def decode(s: String) = URLDecoder.decode(s, "UTF-8")

  private def params(raw: String): Map[String, String] =
    Option(raw).toSeq.flatMap(_.split("&")).filter(_.nonEmpty).map { pair =>
      val Array(k, v @ _*) = pair.split("=", 2)
      decode(k) -> decode(v.headOption.getOrElse(""))
    }.toMap

  // Answers a product's routes give.
  val notFound = Resp(404, """{"message":"Not found"}""")
  def ok(body: Any): Resp = Resp(200, json(body))
  def page(title: String, content: String*): Resp =
    Resp(200, s"<html><head><title>$title</title></head><body><h1>$title</h1>${content.mkString("\n")}</body></html>", "text/html")
  def input(name: String, value: Any) = s"""<input type="hidden" name="$name" value="$value">"""

  def obj(fields: (String, Any)*): ListMap[String, Any] = ListMap(fields: _*)

  def json(value: Any): String = value match {
    case m: collection.Map[_, _] => m.map { case (k, v) => json(k.toString) + ":" + json(v) }.mkString("{", ",", "}")
    case s: Iterable[_] => s.map(json).mkString("[", ",", "]")
    case s: String => "\"" + JSONValue.escape(s) + "\""
    case null => "null"
    case other => other.toString
  }

  /** The rows of a feeder CSV on the classpath, each as column name -> value. */
  def csvRows(name: String): Seq[Map[String, String]] = {
    val lines = Source.fromInputStream(getClass.getResourceAsStream("/" + name), "UTF-8").getLines().toList
    val columns = lines.head.split(",")
    lines.tail.filter(_.nonEmpty).map(line => columns.zip(line.split(",")).toMap)
  }
}
