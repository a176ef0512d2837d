/*
 * STAND-IN for the Jira server, not the real product: the paths the Jira simulations call, over
 * in-memory projects and issues seeded from Jira_Project_Ids.csv and Jira_Issue_Ids_Keys.csv (the
 * n-th project id takes the n-th project key found in the issue keys). The issue navigator
 * matches only the status, comment and reporter words of the simulations' JQL, with no JQL engine.
 */
package stubs

import stubs.StandIn._

import scala.collection.mutable

/**
 * Keeps projects and issues in mutable maps that every route shares, so an issue created or edited
 * through the quick dialogs shows up in later browse, search and comment calls, and each dialog
 * hands out a form token that only one later post can consume.
 */
object StandInJira {

  case class Project(id: String, key: String)

  case class Issue(id: Long, key: String, projectId: String, issueType: String, var summary: String, var description: String) {
    val status = "To Do"
    val reporter = userName
    val comments = mutable.Buffer[String]()
  }

  val projects = mutable.LinkedHashMap[String, Project]()
  // issue key -> issue
  val issues = mutable.LinkedHashMap[String, Issue]()
  // the formTokens the create and edit dialogs gave out and no post has used yet
  private val formTokens = mutable.Set[String]()

  private val seeds = csvRows("Jira_Issue_Ids_Keys.csv")
  for ((row, key) <- csvRows("Jira_Project_Ids.csv").zip(seeds.map(_("issuekey").split("-")(0)).distinct))
    projects(row("projectId")) = Project(row("projectId"), key)
  for (row <- seeds; project <- projects.values.find(_.key == row("issuekey").split("-")(0)))
    addIssue(Issue(row("issueid").toLong, row("issuekey"), project.id, "10002", "Seeded issue", ""))

  def addIssue(issue: Issue): Issue = {
    issues(issue.key) = issue
    issue
  }

  private def issueById(query: Map[String, String]) = issues.values.find(_.id.toString == query.getOrElse("issueId", ""))

  private def withIssue(found: Option[Issue])(answer: Issue => Resp) = found.map(answer).getOrElse(notFound)

  private def dialog(token: String, fields: (String, Any)*) = {
    val formToken = java.util.UUID.randomUUID.toString
    formTokens += formToken
    ok(obj("atl_token" -> token, "formToken" -> formToken, "fields" -> fields.map { case (id, value) => obj("id" -> id, "value" -> value) }))
  }

  private def matches(issue: Issue, jql: String) = {
    val query = jql.toLowerCase
    "status = \"([^\"]*)\"".r.findFirstMatchIn(query).forall(_.group(1) == issue.status.toLowerCase) &&
      "comment ~ '([^']*)'".r.findFirstMatchIn(query).forall(m => issue.comments.exists(_.toLowerCase.contains(m.group(1)))) &&
      "reporter (?:=|was) (\\w+)".r.findFirstMatchIn(query).forall(_.group(1) == issue.reporter.toLowerCase)
  }

  private def table(found: Iterable[Issue]) = obj("issueKeys" -> found.map(_.key), "total" -> found.size,
    "table" -> found.map(i => s"<tr><td>${i.key}</td><td>${i.summary}</td></tr>").mkString("<table>", "", "</table>"))

  val routes: PartialFunction[Req, Resp] = {
    case Req("GET", List("login.jsp"), _, _, _, _, _) => page("Log in", input("os_username", ""), input("os_password", ""))
    case Req("POST", List("login.jsp"), _, form, _, user, _) =>
      // Any password is accepted as long as the username matches, unlike Jira, which checks the
      // password.
      if (form.get("os_username").contains(user) && form.contains("os_password")) Resp(302, "", "text/html", "/secure/Dashboard.jspa")
      else page("Log in", "<p>Sorry, your username and password are incorrect.</p>")
    case Req("GET", List("secure", "Dashboard.jspa"), _, _, _, _, _) => page("System Dashboard")
    case Req("GET", List("rest", "gadget", "1.0", "issueTable", "jql"), _, _, _, _, _) => ok(table(issues.values))
    case Req("GET", List("rest", "troubleshooting", "1.0", "check") | List("rest", "activity-stream", "1.0", "preferences"),
      _, _, _, _, _) => ok(obj())
    case Req("GET", List("plugins", "servlet", "streams"), _, _, _, _, _) =>
      Resp(200, "<feed xmlns=\"http://www.w3.org/2005/Atom\"></feed>", "application/atom+xml")

    case Req("POST", List("secure", "QuickCreateIssue!default.jspa"), _, _, _, _, token) => dialog(token, "summary" -> "")
    case Req("POST", List("secure", "QuickCreateIssue.jspa"), _, form, _, _, _) =>
      projects.get(form.getOrElse("pid", "")) match {
        case Some(project) if formTokens.remove(form.getOrElse("formToken", "")) &&
          Seq("issuetype", "summary").forall(form.getOrElse(_, "").nonEmpty) =>
          val number = issues.keys.filter(_.startsWith(project.key + "-")).map(_.split("-")(1).toInt).fold(0)(_ max _) + 1
          val issue = addIssue(Issue(issues.values.map(_.id).max + 1, s"${project.key}-$number", project.id,
            form("issuetype"), form("summary"), form.getOrElse("description", "")))
          ok(obj("issueKey" -> issue.key, "createdIssueDetails" -> obj("id" -> issue.id, "key" -> issue.key)))
        case _ => Resp(400, """{"errors":{"pid":"Invalid project or form token"}}""")
      }
    case Req("POST", List("secure", "QuickEditIssue!default.jspa"), query, _, _, _, token) =>
      withIssue(issueById(query))(i =>
        dialog(token, "summary" -> i.summary, "description" -> i.description))
    case Req("POST", List("secure", "QuickEditIssue.jspa"), query, form, _, _, _) =>
      withIssue(issueById(query)) { i =>
        if (!formTokens.remove(form.getOrElse("formToken", ""))) Resp(400, """{"errors":{"formToken":"Invalid form token"}}""")
        else {
          form.get("summary").foreach(i.summary = _)
          form.get("description").foreach(i.description = _)
          ok(obj("fields" -> obj("summary" -> i.summary, "description" -> i.description)))
        }
      }
    case Req("POST", List("secure", "AjaxIssueAction!default.jspa"), query, _, _, _, _) =>
      withIssue(issues.get(query.getOrElse("issueKey", "")))(i => ok(obj("issue" -> obj("id" -> i.id, "key" -> i.key, "summary" -> i.summary))))
    case Req("POST", List("rest", "issueNav", "1", "issueTable"), _, form, _, _, _) =>
      ok(obj("issueTable" -> table(issues.values.filter(matches(_, form.getOrElse("jql", ""))))))

    case Req("GET", List("browse", key), _, _, _, _, _) => withIssue(issues.get(key))(i =>
      page(s"[${i.key}] ${i.summary}", Seq(s"<p>${i.description}</p>") ++ i.comments.map(c => s"<div class='comment'>$c</div>"): _*))
    case Req("GET", List("rest", "api", "2", "project", key), _, _, _, _, _) =>
      // Only a project key finds a project here, while Jira's REST project path also accepts a
      // numeric project id.
      projects.values.find(_.key == key).map(p => ok(obj("id" -> p.id, "key" -> p.key))).getOrElse(notFound)
    case req @ Req(method, List("rest", "api", "2", "issue", key, "comment"), _, _, _, _, _) => withIssue(issues.get(key)) { i =>
      if (method == "POST") {
        i.comments += String.valueOf(req.json.get("body"))
        Resp(201, json(obj("id" -> i.comments.size, "body" -> i.comments.last)))
      }
      else ok(obj("total" -> i.comments.size, "comments" -> i.comments.map(c => obj("body" -> c))))
    }
  }
}
