/*
 * STAND-IN for the Bitbucket server, not the real product: the paths the Bitbucket simulations
 * call, over in-memory projects and repositories seeded from Bitbucket_Projects.csv. Every
 * project also holds a repository named "test"; every repository has two commits, two branches,
 * a README and one open pull request whose diff holds one file.
 */
package stubs

import java.net.URLEncoder

import stubs.StandIn._

import scala.collection.mutable

object StandInBitbucket {

  case class PullRequest(id: Int, title: String, from: String, to: String) {
    val comments = mutable.Buffer[String]()
  }

  case class Repository(id: Int, name: String) {
    val commits = Seq(f"${id * 2 + 1}%040x", f"${id * 2}%040x")
    val branches = Seq("refs/heads/master", "refs/heads/feature")
    // the newest first
    val pullRequests = mutable.Buffer(PullRequest(1, "Seeded pull request", branches(1), branches(0)))
  }

  val diffFile = "README.md"

  // project key -> repository name -> repository
  val projects = mutable.LinkedHashMap[String, mutable.LinkedHashMap[String, Repository]]()
  private var lastId = 0

  def addRepository(projectKey: String, name: String, id: Int = lastId + 1): Repository = {
    lastId = lastId max id
    val repository = Repository(id, name)
    projects.getOrElseUpdate(projectKey, mutable.LinkedHashMap())(name) = repository
    repository
  }

  for (row <- csvRows("Bitbucket_Projects.csv")) addRepository(row("projectKey"), row("repoName"), row("repoId").toInt)
  for (key <- projects.keys.toList) addRepository(key, "test")

  private def values(items: Iterable[Any]) = ok(obj("size" -> items.size, "isLastPage" -> true, "values" -> items))

  private def withRepository(key: String, name: String)(answer: Repository => Resp) =
    projects.get(key).flatMap(_.get(name)).map(answer).getOrElse(notFound)

  private def withPullRequest(key: String, name: String, id: String)(answer: PullRequest => Resp) =
    withRepository(key, name)(_.pullRequests.find(_.id.toString == id).map(answer).getOrElse(notFound))

  val routes: PartialFunction[Req, Resp] = {
    case Req("GET", List("projects"), _, _, _, _, _) =>
      page("Projects", projects.keys.map(key => s"<a href='/projects/$key'>$key</a>").toSeq: _*)
    case Req("GET", List("rest", "api", "latest", "inbox", "pull-requests", "count"), _, _, _, _, _) =>
      ok(obj("count" -> projects.values.flatMap(_.values).map(_.pullRequests.size).sum))
    case Req("GET", List("rest", "api", "latest", "users", _, "settings"), _, _, _, _, _) => ok(obj())
    case Req("GET", List("rest", "api", "latest", "profile", "recent", "repos"), _, _, _, _, _) =>
      values(projects.values.flatMap(_.values).take(10).map(r => obj("name" -> r.name)))
    case Req("GET", List("rest", "chaperone", "1", "chaperone", _), _, _, _, _, _) => ok(obj())
    case Req("GET", List("rest", "build-status", "latest", "commits", "stats", _), _, _, _, _, _) =>
      ok(obj("successful" -> 0, "inProgress" -> 0, "failed" -> 0))
    case Req("GET", List("admin", "users"), _, _, _, user, _) => page("Users", s"<td>$user</td>")

    case Req("GET", List("projects", key), _, _, _, _, _) =>
      projects.get(key).map(repositories => page(key, repositories.keys.map(n => s"<li>$n</li>").toSeq: _*)).getOrElse(notFound)
    case Req("GET", List("projects", key, "repos"), query, _, _, _, token) if query.contains("create") =>
      projects.get(key).map(_ => page("Create repository", input("atl_token", token))).getOrElse(notFound)
    case Req("POST", List("projects", key, "repos"), query, form, _, _, _) if query.contains("create") =>
      if (!projects.contains(key) || form.getOrElse("name", "").isEmpty) notFound
      else {
        val name = addRepository(key, form("name")).name
        Resp(302, "", "text/html", s"/projects/$key/repos/${URLEncoder.encode(name, "UTF-8").replace("+", "%20")}/browse")
      }
    case Req("GET", List("projects", key, "repos", name, "browse"), _, _, _, _, _) =>
      withRepository(key, name)(r => page(r.name, r.commits.map(c => s"<li>$c</li>"): _*))
    case Req("GET", List("projects", key, "repos", name, "pull-requests"), query, _, _, _, token) =>
      withRepository(key, name) { r =>
        if (query.contains("create")) page("Create pull request", input("atl_token", token))
        else page("Pull requests", r.pullRequests.map(p => s"<li>${p.title}</li>"): _*)
      }
    case Req("POST", List("projects", key, "repos", name, "pull-requests"), query, form, _, _, _) if query.contains("create") =>
      withRepository(key, name) { r =>
        val from = form.getOrElse("fromBranch", "")
        val to = form.getOrElse("toBranch", "")
        if (form.get("fromRepoId").forall(_ != r.id.toString) || !r.branches.contains(from) || !r.branches.contains(to) || from == to)
          Resp(400, """{"message":"Unknown repository or branch, or the same branch twice"}""")
        else {
          val created = PullRequest(r.pullRequests.map(_.id).max + 1, form.getOrElse("title", ""), from, to)
          r.pullRequests.prepend(created)
          Resp(302, "", "text/html", s"/projects/$key/repos/${URLEncoder.encode(name, "UTF-8").replace("+", "%20")}/pull-requests/${created.id}/overview")
        }
      }
    case Req("GET", List("projects", key, "repos", name, "pull-requests", id, "overview"), _, _, _, _, _) =>
      withPullRequest(key, name, id)(p => page(p.title, p.comments.map(c => s"<p>$c</p>"): _*))

    case Req("GET", "rest" :: _ :: _ :: "projects" :: key :: "repos" :: Nil, _, _, _, _, _) =>
      projects.get(key).map(repositories => values(repositories.values.map(r => obj("id" -> r.id, "name" -> r.name))))
        .getOrElse(notFound)
    case req @ Req(method, "rest" :: _ :: _ :: "projects" :: key :: "repos" :: name :: rest, query, _, _, _, _) =>
      withRepository(key, name) { r =>
        (method, rest) match {
          case ("GET", List("raw", "README")) => Resp(200, s"# ${r.name}\n", "text/plain")
          case ("GET", List("last-modified")) =>
            ok(obj("files" -> obj("README" -> obj("id" -> query.getOrElse("at", "")))))
          case ("GET", List("commits")) => values(r.commits.map(c => obj("id" -> c)))
          case ("GET", List("branches")) => values(r.branches.map(b => obj("id" -> b, "displayId" -> b.stripPrefix("refs/heads/"))))
          case ("GET", List("settings", "pull-requests")) => ok(obj("mergeConfig" -> obj()))
          case ("GET", List("pull-requests")) => values(r.pullRequests.map(p => obj("id" -> p.id, "title" -> p.title)))
          case (_, "pull-requests" :: id :: more) => withPullRequest(key, name, id) { p =>
            (method, more) match {
              case ("GET", List("activities")) => values(p.comments.map(c => obj("comment" -> obj("text" -> c))))
              case ("GET", List("issues")) => ok(Nil)
              case ("GET", List("merge")) => ok(obj("canMerge" -> true))
              case ("GET", List("rebase")) => ok(obj("canRebase" -> false))
              case ("GET", List("changes")) => values(Seq(obj("path" -> obj("toString" -> diffFile))))
              case ("GET", List("diff")) => ok(obj("diffs" -> Seq(obj("destination" -> obj("toString" -> diffFile)))))
              case ("GET", List("diff", `diffFile`)) =>
                ok(obj("diffs" -> Seq(obj("hunks" -> Seq(obj("segments" -> Seq(obj("type" -> "ADDED", "lines" -> Seq(r.name)))))))))
              case ("POST", List("comments")) =>
                val text = String.valueOf(req.json.get("text"))
                p.comments += text
                Resp(201, json(obj("id" -> p.comments.size, "text" -> text)))
              case _ => notFound
            }
          }
          case _ => notFound
        }
      }
  }
}
