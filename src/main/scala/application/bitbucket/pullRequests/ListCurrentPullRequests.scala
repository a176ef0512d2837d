/*
 * Load-tests listing a Bitbucket repository's current pull requests. Each virtual user feeds a
 * random CSV row and stores its URL-path-encoded repository name. Inside one timed group, it
 * requests the pull request list together with three resource requests, using the same load
 * pattern and failure threshold as pull request creation.
 */
package application.bitbucket.pullRequests

import application.bitbucket.Bitbucket
import io.gatling.core.Predef.{global, scenario, _}
import io.gatling.http.Predef._

import java.net.URLEncoder
import scala.concurrent.duration._

/* ------------------ Scenario for list current Pull Requests in Bitbucket  ------------------*/
class ListCurrentPullRequests extends Simulation with Bitbucket {

  /**
   * Rows are drawn at random, so repositories can repeat across users.
   */
  val csvFeeder = csv("Bitbucket_Projects.csv").random

  val listCurrentPullRequest = scenario("List Current Pull Requests")
    .feed(csvFeeder)
    .exec { session =>
      val repoName = session("repoName").as[String]
      // A space is written "%20" in a path: "My Repo" becomes "My%20Repo".
      val encodedRepoName = URLEncoder.encode(repoName, "UTF-8").replace("+", "%20")
      // The request paths below read this encoded name, so this step must run before the group.
      session.set("encodedRepoName", encodedRepoName)
    }
    .group("Bitbucket - List Current Pull Requests") {
      // The resources are fetched alongside the main request and are counted in the group's time.
      exec(Bitbucket.getCurrentPullRequests
        .resources(
          Bitbucket.getPullRequestCount,
          Bitbucket.getAdminSettings,
          Bitbucket.getRecentRepos
        ))
    }

  var testName = "List Current Pull Requests"
  setUp(
    listCurrentPullRequest.inject(
      nothingFor(5 seconds),
      heavisideUsers(numberOfUsers) during (durationInSeconds) // Number Of Users // During
    ))
    .protocols(httpProtocol)
    .assertions(global.failedRequests.percent.lte(5))
}
