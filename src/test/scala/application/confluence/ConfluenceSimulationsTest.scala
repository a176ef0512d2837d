package application.confluence

import application.SimulationRun.passes
import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.Test
import stubs.StandInConfluence.pages

class ConfluenceSimulationsTest {

  @Test def readPage(): Unit = assertTrue(passes(classOf[ReadPage]))
  @Test def searchPage(): Unit = assertTrue(passes(classOf[SearchPage]))

  @Test def createPage(): Unit = {
    val before = pages.values.count(_.title.startsWith("Data Centre "))
    assertTrue(passes(classOf[CreatePage]))
    assertEquals(before + 3, pages.values.count(_.title.startsWith("Data Centre ")))
  }

  @Test def editPage(): Unit = {
    val before = pages.values.map(_.version).sum
    assertTrue(passes(classOf[EditPage]))
    assertEquals(before + 3, pages.values.map(_.version).sum)
    assertTrue(pages.values.exists(_.body == "<p>Edited by the performance test</p>"))
  }

  @Test def commentOnPage(): Unit = {
    val before = pages.values.map(_.comments.size).sum
    assertTrue(passes(classOf[CommentOnPage]))
    assertEquals(before + 3, pages.values.flatMap(_.comments).count(_ == "<p>New comment</p>"))
  }

  @Test def likePage(): Unit = {
    assertTrue(passes(classOf[LikePage]))
    assertTrue(pages.values.exists(_.likes.contains("admin")))
  }
}
