/*
 * Load-tests creating Bitbucket pull requests. Each virtual user takes a random project row from a
 * CSV and stores a URL-path-encoded repository name and a numbered title in the session. It then
 * fetches the latest commits silently and, inside one timed group, opens the create page, lists
 * the branches, picks source and target branches and posts the pull request. Each step reads
 * session attributes set by earlier steps, so the order of the steps is required.
 */
package application.bitbucket.pullRequests

import application.bitbucket.Bitbucket
import io.gatling.core.Predef._
import io.gatling.http.Predef._

import java.net.URLEncoder
import scala.concurrent.duration._
import scala.util.Random

/* ------------------ Scenario for create a Pull Request in Bitbucket  ------------------*/
class CreatePullRequest extends Simulation with Bitbucket {

  /**
   * The random strategy picks any row on each feed, so several users may work on the same
   * repository.
   */
  val csvFeeder = csv("Bitbucket_Projects.csv").random
  /**
   * Yields 0 to Int.MaxValue - 1, so titles rarely clash, though nothing prevents a repeat.
   */
  def randomID() = Random.nextInt(Int.MaxValue)

  val createPullReq = scenario("Create Pull Request")
    .feed(csvFeeder)
    .exec { session =>
      val repoName = session("repoName").as[String]
      // A space is written "%20" in a path: "My Repo" becomes "My%20Repo".
      val encodedRepoName = URLEncoder.encode(repoName, "UTF-8").replace("+", "%20")
      session.set("encodedRepoName", encodedRepoName)
        .set("pullReqTitle", "DC Pull " + randomID())
    }
    .exec(
      Bitbucket.getLatestCommits.silent
    )
    .group("Bitbucket - Create Pull Request") {
      exec(Bitbucket.getCreatePullRequest
        .resources(
          Bitbucket.getPullRequestCount,
          Bitbucket.getAdminSettings,
          Bitbucket.getRecentRepos
        ))
        .exec(Bitbucket.getBranches)
        .exec { session =>
          // With 4 branches, nextInt(3) gives 0 to 2, so the target index is 1 to 3; with 1
          // branch, (1 + 0) % 1 picks index 0, the same branch as the source.
          val branchIds = session("branchIds").as[Vector[String]]
          // any branch but the first, unless it is the only one
          session.set("fromBranchId", branchIds(0))
            .set("toBranchId", branchIds((1 + Random.nextInt(math.max(branchIds.length - 1, 1))) % branchIds.length))
        }
        .exec(
          Bitbucket.postCreatePullRequest
            .resources(
              Bitbucket.getSettingPullRequests
          ))
    }

  var testName = "Create Pull Request"
  // After a 5-second pause, the users are started in a smooth ramp over the configured duration,
  // and the run fails if more than 5% of all requests fail.
  setUp(
    createPullReq.inject(
      nothingFor(5 seconds),
      heavisideUsers(numberOfUsers) during (durationInSeconds) // Number Of Users // During
    ))
    .protocols(httpProtocol)
    .assertions(global.failedRequests.percent.lte(5))
}
