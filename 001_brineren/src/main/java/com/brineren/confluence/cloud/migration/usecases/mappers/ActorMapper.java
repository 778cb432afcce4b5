package com.brineren.confluence.cloud.migration.usecases.mappers;

import com.brineren.confluence.cloud.migration.entity.domain.activity.Actor;

import org.mapstruct.Mapper;

/**
 * Maps a document-activity actor to the migration actor (id and name).
 */
@Mapper
public interface ActorMapper {
    Actor pageActivityActorToMigrationActivityActor(com.brineren.confluence.documentActivity.domain.entities.Actor actor);
}
