/*
 * Load-tests repository creation: each virtual user takes a random project row, stores a randomly
 * numbered repository name, then loads the create page and posts the creation, both with extra
 * resource requests.
 */
package application.bitbucket.repositories

import application.bitbucket.Bitbucket
import io.gatling.core.Predef._
import io.gatling.http.Predef._

import scala.concurrent.duration._
import scala.util.Random

class CreateRepository extends Simulation with Bitbucket {

  val csvFeeder = csv("Bitbucket_Projects.csv").random

  /**
   * Yields 0 to Int.MaxValue minus 1, so the name suffix is never negative.
   */
  def randomID() : Int = {
    Random.nextInt(Int.MaxValue)
  }

  val createRepo = scenario("Create Repository") // A scenario is a chain of requests and pauses
    .feed(csvFeeder)
    .exec(session => {
      val rID = randomID()
      val repoName = "Data Centre " + rID
      // Returning the updated session is what keeps repoName for the later requests.
      session.set("repoName", repoName)
    })
    .group("Bitbucket - Create Repository"){
      exec(Bitbucket.getCreateRepo.resources(Bitbucket.getPullRequestCount, Bitbucket.getAdminSettings, Bitbucket.getRecentRepos))
        .exec(Bitbucket.postCreateRepo.resources(Bitbucket.getPullRequestCount, Bitbucket.getAdminSettings, Bitbucket.getRecentRepos))
    }

  // Update name of test for gatling reporting
  var testName = "List Project Repositories"

  setUp(createRepo.inject(nothingFor(5 seconds), heavisideUsers(numberOfUsers) during durationInSeconds))
    .protocols(httpProtocol)
    .assertions(global.failedRequests.percent.lte(5))

}
