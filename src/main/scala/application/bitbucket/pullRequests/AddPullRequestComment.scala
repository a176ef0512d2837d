/*
 * Load test in which each virtual user takes a random project row from the CSV, stores a
 * path-encoded repository name, and loads the pull request and its diff. It then times fetching
 * the diff files with side-by-side discovery and posting a comment as one group.
 */
package application.bitbucket.pullRequests

import io.gatling.core.Predef._
import io.gatling.http.Predef._
import scala.concurrent.duration._
import application.bitbucket.Bitbucket
import java.net.URLEncoder

class AddPullRequestComment extends Simulation with Bitbucket {

	val csvFeeder = csv("Bitbucket_Projects.csv").random

	val addComment = scenario("Add Pull Request Comments")
		.feed(csvFeeder)
		// store a URL-encoded copy of the repository name for later requests
		.exec { session =>
			val repoName = session("repoName").as[String]
			// A space is written "%20" in a path, not "+".
			val encodedRepoName = URLEncoder.encode(repoName, "UTF-8").replace("+", "%20")
			session.set("encodedRepoName", encodedRepoName)
		}
		.exec(Bitbucket.getPullRequest.silent)
		.exec(Bitbucket.getPullRequestDiff.silent)
		.group("Bitbucket - Add Pull Request Comments"){
			exec(Bitbucket.getPullRequestDiffFiles.resources(
					Bitbucket.getSideBySideDiscovery
				)
			)
			.exec(Bitbucket.postPullRequestComment)
		}

	var testName = "Add Pull Request Comments"
	
	setUp(addComment.inject(nothingFor(5 seconds), heavisideUsers(numberOfUsers) during (durationInSeconds)))
		.protocols(httpProtocol)
		.assertions(global.failedRequests.percent.lte(5))
}
