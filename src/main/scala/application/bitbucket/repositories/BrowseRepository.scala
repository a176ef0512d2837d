/*
 * Gatling load test: each virtual user takes a random CSV row, stores a path-encoded repoName in
 * the session, fetches the latest commits unreported, then times the repository browse page and
 * its resources as one group. The run passes only if at most 5% of requests fail.
 */
package application.bitbucket.repositories

import java.net.URLEncoder
import scala.concurrent.duration._
import application.bitbucket.Bitbucket
import io.gatling.core.Predef._
import io.gatling.http.Predef._

class BrowseRepository extends Simulation with Bitbucket {
  
  val csvFeeder = csv("Bitbucket_Projects.csv").random
  
  val browseRepo = scenario("Browse Repository")
  
  .feed(csvFeeder)
  .exec{session => 
    val repoName = session("repoName").as[String]
    // URLEncoder turns spaces into "+", so "my repo" becomes "my+repo" and then "my%20repo".
    val encodedRepoName = URLEncoder.encode(repoName, "UTF-8").replace("+", "%20")
    session.set("encodedRepoName", encodedRepoName)}
    
  // Gets the latest commits of the repo
  .exec(Bitbucket
    .getLatestCommits
      .silent)
  
  // Renders the file browser
  .group("Bitbucket - Browse Repository") {
    // The listed resources are fetched alongside the page, and their times count toward the group.
    exec(Bitbucket
      .getBrowseRepo
        .resources(
          Bitbucket.getWatchRepo,
          Bitbucket.getPullRequestCount,
          Bitbucket.getAdminSettings,
          Bitbucket.getRecentRepos,
          Bitbucket.getReadMe,
          Bitbucket.getLatestRepoFiles))
  }
  
  var testName = "Browse Repository"
  
  setUp(			
		browseRepo.inject(nothingFor(5 seconds),
		heavisideUsers(numberOfUsers) during (durationInSeconds)))
		.protocols(httpProtocol)
		.assertions(global.failedRequests.percent.lte(5))
}
