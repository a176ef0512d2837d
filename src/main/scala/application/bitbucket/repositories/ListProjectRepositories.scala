/*
 * Load-tests listing a project's repositories: each virtual user feeds a random project row, then
 * loads the project page with the repository list and three other requests fetched as resources.
 */
package application.bitbucket.repositories

import io.gatling.core.Predef._
import io.gatling.http.Predef._
import application.bitbucket.Bitbucket

import scala.concurrent.duration._

class ListProjectRepositories extends Simulation with Bitbucket {

  val csvFeeder = csv("Bitbucket_Projects.csv").random

  val listProjRepos = scenario("List Project Repositories") // A scenario is a chain of requests and pauses
    .feed(csvFeeder)
    .group("Bitbucket - List Project Repositories"){
      exec(Bitbucket.getProject.resources(Bitbucket.getProjectRepos, Bitbucket.getPullRequestCount, Bitbucket.getAdminSettings, Bitbucket.getRecentRepos))
    }

  // Update name of test for gatling reporting
  var testName = "List Project Repositories"

  // Injection waits 5 seconds, then ramps users along a Heaviside curve; the run fails if over 5%
  // of requests fail.
  setUp(listProjRepos.inject(nothingFor(5 seconds), heavisideUsers(numberOfUsers) during durationInSeconds))
    .protocols(httpProtocol)
    .assertions(global.failedRequests.percent.lte(5))

}
