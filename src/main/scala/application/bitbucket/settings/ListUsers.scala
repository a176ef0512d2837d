/*
 * Load test where each virtual user requests the Bitbucket user list, with pull request count and
 * recent repos fetched concurrently as its resources.
 */
package application.bitbucket.settings

import application.bitbucket._
import io.gatling.core.Predef._

import scala.concurrent.duration._

class ListUsers extends Simulation with Bitbucket {

  val listUsers = scenario("List Bitbucket Users")
    .group("Bitbucket - List Users") {
      exec(
        Bitbucket.getUsers.resources(Bitbucket.getPullRequestCount, Bitbucket.getRecentRepos)
      )
    }

  var testName  = "List Bitbucket Users"
  // Idle for 5 seconds, then start numberOfUsers users along a Heaviside curve over
  // durationInSeconds; the run fails if more than 5% of requests fail.
  setUp(listUsers.inject(nothingFor(5 seconds), heavisideUsers(numberOfUsers) during durationInSeconds)).protocols(httpProtocol)
    .assertions(
      global.failedRequests.percent.lte(5)
    )
}
