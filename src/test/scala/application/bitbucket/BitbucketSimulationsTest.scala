package application.bitbucket

import application.SimulationRun.passes
import application.bitbucket.projects.ListProjects
import application.bitbucket.pullRequests._
import application.bitbucket.repositories._
import application.bitbucket.settings.ListUsers
import org.junit.Assert.{assertEquals, assertFalse, assertTrue}
import org.junit.Test
import stubs.StandInBitbucket

class BitbucketSimulationsTest {

  private def repositories = StandInBitbucket.projects.values.flatMap(_.values).toList
  private def pullRequests = repositories.flatMap(_.pullRequests)

  @Test def listProjects(): Unit = assertTrue(passes(classOf[ListProjects]))
  @Test def listProjectRepositories(): Unit = assertTrue(passes(classOf[ListProjectRepositories]))
  @Test def browseRepository(): Unit = assertTrue(passes(classOf[BrowseRepository]))
  @Test def listCurrentPullRequests(): Unit = assertTrue(passes(classOf[ListCurrentPullRequests]))
  @Test def viewDiff(): Unit = assertTrue(passes(classOf[ViewDiff]))
  @Test def listUsers(): Unit = assertTrue(passes(classOf[ListUsers]))

  @Test def createRepository(): Unit = {
    val before = repositories.count(_.name.startsWith("Data Centre "))
    assertTrue(passes(classOf[CreateRepository]))
    assertEquals(before + 3, repositories.count(_.name.startsWith("Data Centre ")))
  }

  @Test def createPullRequest(): Unit = {
    val before = pullRequests.count(_.title.startsWith("DC Pull "))
    assertTrue(passes(classOf[CreatePullRequest]))
    assertEquals(before + 3, pullRequests.count(_.title.startsWith("DC Pull ")))
  }

  @Test def addPullRequestComment(): Unit = {
    val before = pullRequests.map(_.comments.size).sum
    assertTrue(passes(classOf[AddPullRequestComment]))
    assertEquals(before + 3, pullRequests.flatMap(_.comments).count(_ == "Performance test comment"))
  }

  @Test def wrongPasswordFailsTheRun(): Unit = {
    System.setProperty("password", "wrong")
    try assertFalse(passes(classOf[ListProjects]))
    finally System.clearProperty("password")
  }
}
