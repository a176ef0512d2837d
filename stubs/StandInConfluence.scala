/*
 * STAND-IN for the Confluence server, not the real product: the paths the Confluence simulations
 * call, over in-memory spaces and pages seeded from Confluence_Pages.csv. Every space has a home
 * page, the parent of its other pages.
 */
package stubs

import stubs.StandIn._

import scala.collection.mutable

object StandInConfluence {

  case class Page(id: Long, spaceKey: String, var title: String, var body: String, parentId: Long) {
    var version = 1
    val comments = mutable.Buffer[String]()
    val likes = mutable.LinkedHashSet[String]()
  }

  // page id -> page, and space key -> its home page
  val pages = mutable.LinkedHashMap[Long, Page]()
  val homePages = mutable.LinkedHashMap[String, Page]()
  private var lastId = 0L

  def addPage(spaceKey: String, title: String, body: String, id: Long = lastId + 1): Page = {
    lastId = lastId max id
    val created = Page(id, spaceKey, title, body, homePages.get(spaceKey).map(_.id).getOrElse(0L))
    pages(id) = created
    created
  }

  private val seeds = csvRows("Confluence_Pages.csv")
  for (key <- seeds.map(_("spaceKey")).distinct) homePages(key) = addPage(key, key + " Home", "")
  for (row <- seeds) addPage(row("spaceKey"), row("page-title"), "<p>Seeded page</p>", row("pageID").toLong)

  def pageNamed(spaceKey: String, title: String): Option[Page] = pages.values.find(p => p.spaceKey == spaceKey && p.title == title)

  private def withPage(id: String)(answer: Page => Resp) =
    pages.get(id.stripSuffix(".json").toLong).map(answer).getOrElse(notFound)

  private def content(p: Page) = obj("id" -> p.id.toString, "type" -> "page", "status" -> "current", "title" -> p.title,
    "space" -> obj("key" -> p.spaceKey), "version" -> obj("number" -> p.version),
    "body" -> obj("storage" -> obj("value" -> p.body, "representation" -> "storage")),
    "children" -> obj("comment" -> obj("results" -> p.comments.map(c => obj("body" -> c)))))

  private def storage(json: java.util.Map[String, AnyRef]) =
    String.valueOf(json.get("body").asInstanceOf[java.util.Map[String, AnyRef]]
      .get("storage").asInstanceOf[java.util.Map[String, AnyRef]].get("value"))

  val routes: PartialFunction[Req, Resp] = {
    case Req("GET", List("pages", "createpage.action"), query, _, _, _, token) =>
      homePages.get(query.getOrElse("spaceKey", "")).map(home =>
        page("Create page", input("atl_token", token), input("parentPageId", home.id), input("draftId", lastId + 1)))
        .getOrElse(notFound)
    case req @ Req("POST", List("rest", "api", "content"), _, _, _, _, _) =>
      val json = req.json
      val spaceKey = String.valueOf(json.get("space").asInstanceOf[java.util.Map[String, AnyRef]].get("key"))
      val title = String.valueOf(json.get("title"))
      if (!homePages.contains(spaceKey) || title.isEmpty || pageNamed(spaceKey, title).nonEmpty) Resp(400, """{"message":"Cannot create page"}""")
      else ok(content(addPage(spaceKey, title, storage(json))))
    case Req("GET", List("display", spaceKey, title), _, _, _, _, _) =>
      // display paths write a space in the title as "+"
      pageNamed(spaceKey, title.replace('+', ' ')).map(p => page(p.title, Seq(input("treePageId", p.id), input("rootPageId", homePages(spaceKey).id),
        p.body, s"<p>Version ${p.version}</p>", s"<p>${p.likes.size} likes</p>") ++ p.comments: _*)).getOrElse(notFound)
    case Req("GET", List("rest", "tinymce", "1", "content", id), _, _, _, _, token) =>
      withPage(id)(p => ok(obj("atlToken" -> token, "title" -> p.title, "editorContent" -> p.body)))
    case Req("GET", List("rest", "api", "content", id), _, _, _, _, _) => withPage(id)(p => ok(content(p)))
    case req @ Req("PUT", List("rest", "api", "content", id), _, _, _, _, _) => withPage(id) { p =>
      val json = req.json
      p.title = String.valueOf(json.get("title"))
      p.body = storage(json)
      p.version += 1
      ok(content(p))
    }
    case Req("POST", List("rest", "tinymce", "1", "content", id, "comment"), _, form, _, _, _) => withPage(id) { p =>
      p.comments += form.getOrElse("html", "")
      ok(obj("id" -> p.comments.size, "html" -> p.comments.last))
    }
    case Req(method, List("rest", "likes", "1.0", "content", id, "likes"), _, _, _, user, _) => withPage(id) { p =>
      if (method == "POST") p.likes += user
      ok(obj("content_id" -> p.id, "likes" -> p.likes.map(u => obj("user" -> obj("name" -> u)))))
    }
    case Req("GET", List("rest", "searchv3", "1.0", "cqlSearch"), query, _, _, _, _) =>
      val text = "siteSearch ~ \"(.*)\"".r.findFirstMatchIn(query.getOrElse("cql", "")).map(_.group(1).toLowerCase).getOrElse("")
      val found = pages.values.filter(_.title.toLowerCase.contains(text))
      ok(obj("results" -> found.map(p => obj("id" -> p.id, "title" -> p.title)), "totalSize" -> found.size))
    case Req("GET", List("plugins", "pagetree", "naturalchildren.action"), query, _, _, _, _) =>
      page("Page tree", pages.values.filter(_.parentId.toString == query.getOrElse("pageId", "")).map(p => s"<li>${p.title}</li>").toSeq: _*)
    case Req("GET", List("plugins", "editor-loader", "editor.action"), _, _, _, _, _) => page("Editor")
    case Req("GET", List("rest", "ui", "1.0", "content", id, "labels"), _, _, _, _, _) => withPage(id)(_ => ok(Nil))
    case Req("GET", List("rest", "watch-button", "1.0", "watchState", id), _, _, _, _, _) =>
      withPage(id)(_ => ok(obj("pageWatched" -> false)))
    case Req("GET", List("rest", "mywork", "latest", "status", "notification", "count"), _, _, _, _, _) => ok(obj("count" -> 0))
    case Req("GET", List("rest", "highlighting", "1.0", "panel-items") | List("rest", "inlinecomments", "1.0", "comments")
      | List("rest", "jiraanywhere", "1.0", "servers"), _, _, _, _, _) => ok(Nil)
    case Req("GET", List("plugins", "macrobrowser", "browse-macros.action") | List("rest", "autoconvert", "latest", "shortcutlinkconfigurations"),
      _, _, _, _, _) => ok(obj())
    case Req("POST", List("json", "startheartbeatactivity.action" | "stopheartbeatactivity.action"), _, _, _, _, _) => ok(Nil)
  }
}
