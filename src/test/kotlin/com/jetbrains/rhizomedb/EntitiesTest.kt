package com.jetbrains.rhizomedb

import fleet.kernel.change
import fleet.kernel.rebase.LeaderTransactorMiddleware
import fleet.kernel.withTransactor
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertSame
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.serializer

class Owner(override val eid: EID) : Entity {
  val key: Int by keyAttr

  companion object : EntityType<Owner>("test.Owner", "test", ::Owner) {
    val keyAttr = requiredValue("key", Int.serializer(), Indexing.UNIQUE) { 7 }
    val tagsAttr = manyValues("tags", String.serializer())
  }
}

class Pet(override val eid: EID) : Entity {
  val owner: Owner by ownerAttr

  companion object : EntityType<Pet>("test.Pet", "test", ::Pet) {
    val ownerAttr = requiredRef<Owner>("owner")
  }
}

class EntitiesTest {
  @Test
  fun `entities follow the rules of their attributes`() = runBlocking {
    withTransactor(LeaderTransactorMiddleware()) {
      // a type must be registered first; a default fills an unset required value
      assertFailsWith<IllegalStateException> { change { Owner.new { } } }
      change {
        register(Owner)
        register(Pet)
      }
      val owner = change { Owner.new { it[Owner.tagsAttr] = setOf("x") } }
      assertEquals(7, owner.key)
      assertSame(owner, Owner.keyAttr.entity(7))
      assertEquals(setOf(owner), entities(Owner.tagsAttr, "x"))

      // a unique value taken twice fails the whole change
      assertFailsWith<IllegalStateException> {
        change {
          Owner.new { it[Owner.keyAttr] = 8 }
          Owner.new { it[Owner.keyAttr] = 8 }
        }
      }
      assertEquals(setOf(owner), Owner.all())

      // upsert finds by value; deleting a ref target deletes its referrers
      val pet = change {
        assertSame(owner, Owner.upsert(Owner.keyAttr, 7) { it[Owner.tagsAttr] = setOf("y") })
        Pet.new { it[Pet.ownerAttr] = owner }
      }
      assertSame(owner, pet.owner)
      assertEquals(emptySet(), entities(Owner.tagsAttr, "x"))
      change { owner.delete() }
      assertEquals(emptySet(), Pet.all())
    }
  }
}
