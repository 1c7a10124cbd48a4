/*
 * Round-trips legacy Edge and Path documents through their spray-json formats. It checks that
 * maintenance timestamps are written as whole seconds, that a path's state is written as its name,
 * and that an unknown state name is rejected.
 */
package oblatec.core.db

import oblatec.core.db.model.legacy._
import oblatec.core.db.model.legacy.json.PathFormat._
import oblatec.core.db.types.Timestamp
import oblatec.core.test.PlainSpec
import spray.json._

class JsonFormatSpec extends PlainSpec {

  /**
   * Every optional field is filled so that the round trip covers it. Edge holds arrays, which
   * compare by reference, so the tests compare the re-encoded JSON instead of the case classes.
   */
  val edge = Edge("a", "b", Equipment("in1", "out1"),
    capacity = Some(Capacity(Some(Vector(1, 2)), Some(Bandwidth(10.5)))),
    capabilities = Capabilities(false, Some(Array("mpls")), None),
    tags = Array("core"),
    maintenance = Some(Array(MaintenanceInterval(Timestamp(90), Timestamp(120), "upgrade", "ops"))))

  describe("EdgeFormat and PathFormat") {
    it("round-trip an edge, writing timestamps as seconds") {
      val json = edge.toJson
      json.asJsObject.fields("maintenance") shouldBe
        // Timestamp(90) is written as the number 90, since the format divides milliseconds by
        // 1000, and it is read back through Timestamp(seconds).
        JsArray(JsObject("start" -> JsNumber(90), "end" -> JsNumber(120), "reason" -> JsString("upgrade"), "user" -> JsString("ops")))
      val read = json.convertTo[Edge]
      read.maintenance.get.head.end shouldBe Timestamp(120)
      read.toJson shouldBe json
    }

    it("round-trip a path of edges with ids and revisions and its state") {
      val path = Path(path = Seq(edge.makeIdAndRevVariant("e1", "1-a")), state = Some(Path.State.conflict))
      val json = path.toJson
      json.asJsObject.fields("state") shouldBe JsString("conflict")
      val read = json.convertTo[Path]
      read.state shouldBe Some(Path.State.conflict)
      read.path.head._id shouldBe "e1"
      read.toJson shouldBe json
    }

    it("reject an unknown state name") {
      // A default Path's fields are kept and only state is replaced, so the failure can come only
      // from the state name.
      val json = JsObject(Path().toJson.asJsObject.fields + ("state" -> JsString("bogus")))
      a[DeserializationException] should be thrownBy json.convertTo[Path]
    }
  }
}
